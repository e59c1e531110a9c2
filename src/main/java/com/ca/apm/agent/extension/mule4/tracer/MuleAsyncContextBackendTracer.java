/*
 * Hands the asynchronous transaction context of a PreservingClassLoaderAsyncHandler to the handler
 * it wraps when the handler's method is traced. ITracer_startTrace checks the invoked object's
 * class name, reads its delegate field, and passes both objects to processInjectedFieldContext.
 * That method locates the __Wily_txnContext field on each object, searching up the superclass
 * chain. It then copies the source's AsyncTransactionContext into a new AtomicReference stored on
 * the delegate. Nothing happens on finish, and reflection failures are logged at debug level and
 * end the copy.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a backend tracer that is used to propagate
 * transaction context from a PreservingClassLoaderAsyncHandler to its
 * delegate handler.
 *
 */
public class MuleAsyncContextBackendTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Fully qualified name compared, ignoring case, with the runtime class of the traced object;
     * subclasses do not match.
     */
    public static final String PRESERVING_CLASS_LOADER_ASYNC_HANDLER = "org.mule.service.http.impl.service.client.async.PreservingClassLoaderAsyncHandler";

    public MuleAsyncContextBackendTracer(IAgent pParentAgent, AttributeListing pAttributes, ProbeIdentification pProbeID, Object pSampleTracedObject) {
        super(pParentAgent, pAttributes, pProbeID, pSampleTracedObject);
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int pContextState, IStackElement pData) {
    }

    @Override
    public void ITracer_startTrace(int pContextState, InvocationData pData) {
        Object handler = pData.getInvocationObject();
            try {
                if ( handler != null && PRESERVING_CLASS_LOADER_ASYNC_HANDLER.equalsIgnoreCase(handler.getClass().getName())) {
                    // Reads the delegate field by reflection; if the field is missing or
                    // inaccessible, the matching exception is logged below and nothing is copied.
                    Object delegateAsyncHandler = ReflectionUtils.getFieldValueOfObject(handler.getClass(), handler, "delegate");
                    processInjectedFieldContext(handler,delegateAsyncHandler);
                }
            } catch (NoSuchFieldException e) {
                // The return value of the copy is ignored, and both checked exceptions can only
                // come from the delegate lookup above.
                MuleUtility.logDebug("No such filed exception when trying to copy context from PreservingClassLoaderAsyncHandler to delegate");
            } catch (IllegalAccessException e) {
                MuleUtility.logDebug("IllegalAccessException exception when trying to copy context from PreservingClassLoaderAsyncHandler to delegate");
            }
    }

    @Override
    public void ITracer_finishTrace(int pContextState, InvocationData pData) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public void doOnStartTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
    }

    @Override
    public void doOnEndTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
    }

    /**
     * Copies the injected context field from the source object to the target
     * object if
     * there is a non null context in the source object.
     *
     * @param source source object
     * @param target target object
     * @return {@code true}, if the context was successfully transferred.
     */
    @SuppressWarnings("unchecked")
    private boolean processInjectedFieldContext(Object source, Object target)
    {
        // Returns false at each point where there is nothing to copy: a null object, no context
        // field, a field value that is not an AtomicReference, or an empty reference.
        if (source == null || target == null) return false;

        // get the source AsyncTransactionContext
        Field sourceField = getContextField(source);
        if (sourceField == null)
            return false;

        AtomicReference<AsyncTransactionContext> sourceRef = null;
        try {
            Object o = sourceField.get(source);
            if (o instanceof AtomicReference)
                sourceRef = (AtomicReference<AsyncTransactionContext>) o;
        } catch (IllegalArgumentException e) {
            MuleUtility.logDebug("Unable to get source AsyncTransactionContext for  "+ source.getClass() + " and " + sourceField.getDeclaringClass());
            return false;
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("Unable to access source AsyncTransactionContext for  "+ source.getClass() + " and " + sourceField.getDeclaringClass());
            return false;
        }

        if (sourceRef == null)
            return false;

        AsyncTransactionContext context = sourceRef.get();
        if (context == null)
            return false;

        // get AsyncTransactionContext of the target
        Field targetField = getContextField(target);
        if (targetField == null)
            return false;

        // The target gets a fresh AtomicReference rather than sharing the source's, so later
        // changes to either reference do not reach the other; any reference the target already
        // held is replaced.
        AtomicReference<AsyncTransactionContext> targetRef = new AtomicReference<AsyncTransactionContext>();
        try {
            targetField.set(target, targetRef);
        } catch (IllegalArgumentException e) {
            MuleUtility.logDebug("Unable to get target AsyncTransactionContext for  "+target.getClass()+" and "+ targetField.getDeclaringClass());
            return false;
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("Unable to access target AsyncTransactionContext for  "+target.getClass()+" and "+ targetField.getDeclaringClass());
            return false;
        }

        // copy the value over
        targetRef.compareAndSet(null, context);

        return true;
    }

    /**
     * Looks up the field on the object's class hierarchy and makes it accessible; if setAccessible
     * throws, null is returned, so callers treat the object as having no context field.
     */
    private Field initializeContextField(Object source)
    {
        if (source == null)
            return null;
        Field txnContext = getContextField(source.getClass());
        if (txnContext != null)
        {
            try
            {
                txnContext.setAccessible(true);
            }
            catch (Exception e)
            {
                MuleUtility.logDebug("Couldn't find injected field " + "__Wily_txnContext" + e );
                txnContext = null; //signifies instrumentation error
            }
        }
        return txnContext;
    }

    /**
     * Where instrumentation was done, we guarantee the presence of this injected context field,
     * which will be null when no transaction context needs to be transferred
     */
    private  Field getContextField(Object source) {
        return initializeContextField(source);
    }

    /**
     * Searches the given class and then each superclass in turn, e.g. a field declared on a parent
     * is found after one recursive step. A SecurityException stops the search and yields null, as
     * does reaching the top of the hierarchy.
     */
    private  Field getContextField(Class<?> sourceClass) {
        Field txnContext = null;
        try {
            txnContext = sourceClass.getDeclaredField("__Wily_txnContext");
        } catch (SecurityException e) {
            MuleUtility.logDebug("Couldn't access injected field __Wily_txnContext" + e );
        } catch (NoSuchFieldException e) {
            Class<?> parent = sourceClass.getSuperclass();
            if (parent != null) {
                txnContext = getContextField(parent);
            }
        }

        return txnContext;
    }
}
