/*
 * Static helpers for the Mule tracers, grouped into five areas. First, reflective read and write
 * of variables on a flow-processing template's context. Second, a skip rule for reflective
 * component executors. Third, metric updates keyed as "<flowPath>:<metric name>". Fourth, logging
 * through the agent's module feedback channel. Fifth, flow-name lookup from the async frontend
 * path or the context class loader. The static initializer reads the feedback channel once and
 * fills the skip table. If the agent is not available at that point, the exception is swallowed
 * and the channel field stays null.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MuleUtility {

    /**
     * Maps a simple class name to regex patterns that are matched against method names. The only
     * entry maps HttpListener to ".*".
     */
    private static final Map<String, Set<String>> classToMethodToBeSkipped = new HashMap<String, Set<String>>();
    /**
     * Set once in the static initializer and used by every logging method and reflective call in
     * this class.
     */
    private static IModuleFeedbackChannel iModuleFeedbackChannel;

    public static final String MULE_VERSION = "introscope.agent.mule.version";
    public static final String MULE_VERSION_VALUE = "4";

    static{
        try {
            iModuleFeedbackChannel = AgentShim.getAgent().IAgent_getModuleFeedback();
        } catch (AgentNotAvailableException e) {
        }
        Set<String> methodsTobeSkipped = new HashSet<String>();
        // ".*" is a regex that matches any method name, so every method of a class named
        // HttpListener is skipped.
        methodsTobeSkipped.add(".*");

        classToMethodToBeSkipped.put("HttpListener", methodsTobeSkipped);
    }
    private MuleUtility(){
    }

    /**
     * Follows template.completionHandler.context and calls addVariable(String, Object) on it with
     * the key and value. A missing field or method surfaces as one of the declared exceptions,
     * which FlowStartTracer catches and logs.
     */
    public static void injectVariableIntoMessageProcessTemplate(Object messageProcessTemplate, Object value, String key) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = messageProcessTemplate.getClass();

        Object completionHandler = ReflectionUtils.getFieldValueFromClass(messageProcessTemplate, clazz, "completionHandler", false);
        Object context = ReflectionUtils.getFieldValueFromClass(completionHandler, completionHandler.getClass(), "context", false);

        ReflectionUtils.invokeMethodOnObject(context, "addVariable", new String[]{String.class.getName(),Object.class.getName()}, new Object[]{key, value}, false, iModuleFeedbackChannel);
    }
    /**
     * Follows the same path as injectVariableIntoMessageProcessTemplate and calls
     * getVariable(key). It then returns the field named "value" of the object that call returns.
     */
    public static Object getVariableValueFromModuleFlowProcessingTemplate (Object messageProcessTemplate, String key) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = messageProcessTemplate.getClass();

        Object completionHandler = ReflectionUtils.getFieldValueFromClass(messageProcessTemplate, clazz, "completionHandler", false);
        Object context = ReflectionUtils.getFieldValueFromClass(completionHandler, completionHandler.getClass(), "context", false);
        Object optionalContextObject = ReflectionUtils.invokeMethodOnObject(context, "getVariable", new String[]{String.class.getName()}, new Object[]{key}, false, iModuleFeedbackChannel);
        return ReflectionUtils.getFieldValueFromClass(optionalContextObject, optionalContextObject.getClass(), "value", false);
    }

    /**
     * Returns true when a ReflectiveMethodComponentExecutor's target class simple name and method
     * name match the skip table, when its method or class field is null, or when any reflective
     * lookup fails. Returns false for every other invocation object.
     */
    public static boolean isToBeSkipped(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        try {
            // Matches by substring on the fully qualified class name, so any class whose name
            // contains this text qualifies.
            if (invocationObject.getClass().getName().contains("ReflectiveMethodComponentExecutor")) {
                Object method = ReflectionUtils.getFieldValueFromClass(invocationObject, invocationObject.getClass(), "method", false);
                if(method == null){
                    logDebug("method as null for ReflectiveMethodComponentExecutor when trying to get processname");
                    return true;
                }
                Object clazz = ReflectionUtils.getFieldValueFromClass(method, method.getClass(), "clazz", false);
                if(clazz == null){
                    return true;
                }
                // For "a.b.HttpListener" the split gives ["a","b","HttpListener"], and the last
                // token is the simple name. A nested class "a.B$C" gives "B$C".
                String[] tokens = ((Class<?>) clazz).getName().split("\\."); // '.' is escaped since split takes a regex
                String simpleClassName = tokens[tokens.length - 1];
                String methodName = ReflectionUtils.invokeMethodOnObject(method, "getName", false, iModuleFeedbackChannel).toString();
                if (classToMethodToBeSkipped.containsKey(simpleClassName)) {
                    for (String methodToBeSkipped : classToMethodToBeSkipped.get(simpleClassName)) {
                        if (methodName.matches(methodToBeSkipped)) {
                            return true;
                        }
                    }
                }
            }
            // Reached both for objects that are not executors and for executors whose method is
            // not in the table.
            return false;
        } catch (NoSuchFieldException e) {
            logDebug("NoSuchFieldException while fetching processName");
        } catch (ReflectionLookupException e) {
            logDebug("ReflectionLookupException while fetching processName");
        } catch (IllegalAccessException e) {
            logDebug("IllegalAccessException while fetching processName");
        } catch (InvocationTargetException e) {
            logDebug("InvocationTargetException while fetching processName");
        }
        // Reached only after a catch block runs, so a failed lookup counts as a skip.
        return  true;
    }

    public static void updateAverageResponseTime(InvocationData invocationData, ContextObject contextObject, DataAccumulatorFactory factory, String flowPath){

        // One elapsed time per call, not an average. For example, a start of 1000 and a finish of
        // 1250 record 250; the averaging happens in the accumulator.
        long avgResponseTime = invocationData.getWallClockFinishTime() - contextObject.getStartTime() ;

        // Record Average Response Time
        ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(flowPath + ":" + "Average Response Time (ms)");
        aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(avgResponseTime);

    }

    /**
     * For the path "Mule|Flow|orders" the metric is "Mule|Flow|orders:Responses Per Interval".
     * Nothing is counted while the accumulator is shut off.
     */
    public static void incrementReponsesPerInterval(String flowPath, DataAccumulatorFactory factory){
        ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(flowPath + ":" + "Responses Per Interval");
        if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
            resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * Records a data point of 0 instead of an incident, so the Errors Per Interval metric for the
     * path is updated without counting an error.
     */
    public static void projectErrorsPerInterval(String flowPath, DataAccumulatorFactory factory){
        ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(flowPath + ":" + "Errors Per Interval");
        if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
            resPerIntAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(0L);
        }
    }

    /**
     * Adds one incident to the same "Errors Per Interval" metric that projectErrorsPerInterval
     * writes to.
     */
    public static void incrementErrorsPerInterval(String flowPath, DataAccumulatorFactory factory){
        ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(flowPath + ":" + "Errors Per Interval");
        if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
            resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /**
     * Paired with decrementConcurrentInvocationCounter. Both must receive the identical flowPath
     * string to reach the same counter, and both do nothing when the factory returns null.
     */
    public static void incrementConcurrentInvocationCounter (String flowPath, DataAccumulatorFactory factory){
        IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + ":" + "Concurrent Invocations");
        if (ciCounter != null) {
            ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
        }
    }

    public static void decrementConcurrentInvocationCounter (String flowPath, DataAccumulatorFactory factory){
        IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + ":" + "Concurrent Invocations");
        if (ciCounter != null) {
            ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
        }
    }

    public static void logWarn(String message) {
        iModuleFeedbackChannel.warn(MuleConstants.MODULE, message);
    }

    /**
     * Messages are written at info level, but only when debug is enabled on the channel.
     */
    public static void logDebug(String message) {
        if(iModuleFeedbackChannel.isDebugEnabled())
            iModuleFeedbackChannel.info(MuleConstants.MODULE, message);
    }

    /**
     * Returns the componentName of the frontend info cached for this invocation. Returns null when
     * there is no async stack or no cached info.
     */
    public static String getMuleFrontendMetricPath(AsyncVirtualStack asyncStack, InvocationData invocationData) {
        if (asyncStack == null) {
            return null;
        }
        final AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        if (frontendInfo == null) {
            return null;
        }
        return frontendInfo.componentName;
    }

    /**
     * Tries the frontend metric path first. If that gives no name, it falls back to the artifact
     * id of the thread's context class loader; null when neither gives one.
     */
    public static String getMuleFlowName(AsyncVirtualStack asyncStack, InvocationData invocationData){
        String muleFrontendMetricPath = getMuleFrontendMetricPath(asyncStack, invocationData);
        String flowName =  getFlowName(muleFrontendMetricPath);
        if (flowName == null) {
            ClassLoader ctxCL = Thread.currentThread().getContextClassLoader();
            try {
                // Calls getArtifactId reflectively on the context class loader and casts the
                // result to String. If the loader has no such method, the exception is logged and
                // flowName stays null.
                Object artifactId = ReflectionUtils.invokeMethodOnObject(ctxCL, "getArtifactId", true, iModuleFeedbackChannel);
                MuleAppData muleAppData = MuleExtractData.getMuleAppData((String)artifactId);
                flowName = MuleExtractData.getFlowName(muleAppData);
            } catch (IllegalAccessException e) {
                logDebug("IllegalAccessException when trying to retrieve flowname from threadcontext");
            } catch (InvocationTargetException e) {
                logDebug("InvocationTargetException when trying to retrieve flowname from threadcontext");
            } catch (ReflectionLookupException e) {
                logDebug("ReflectionLookupException when trying to retrieve flowname from threadcontext");
            }
        }
        return flowName;

    }
    /**
     * Returns null for a null path and for paths starting with the Messaging Services frontend
     * prefix. For example, "Frontends|Apps|orders|x" returns "orders".
     */
    public static String getFlowName(String frontEndMetricPath){
        if (frontEndMetricPath == null) {
            logDebug("flowName is null, thread name is " + Thread.currentThread().getName());
            return null;
        }
        // the flow name is the third segment of the frontend metric path

        if (frontEndMetricPath.startsWith("Frontends|Messaging Services (onMessage)")) {
            return null;
        }

        // The pipe is escaped because split takes a regex. "Frontends|Apps" yields two tokens, so
        // the check below returns null.
        String[] tokens = frontEndMetricPath.split("\\|");

        if (tokens == null || tokens.length <=2) {
            logDebug("flowName is null after tokens, thread name is " + Thread.currentThread().getName());
            return null;
        }

        return tokens[2];
    }
}
