/*
 * Sets up agent properties for Mule monitoring when a trace starts: it records the Mule major
 * version and then writes the NIO clamp level. The version comes from the pom.properties resource
 * found through the thread's context class loader. It is stored under MuleUtility.MULE_VERSION,
 * which the async correlation tracers read to decide whether to shut themselves off. All other
 * tracer hooks do nothing, reentrancy is none, and the factory is never shut off.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class Mule4BootstrapTracer extends ASingleInstanceTracerFactoryHC {
	
	private static final String NIO_CLAMP_LEVEL_PROPERTY ="com.wily.introscope.agent.sockets.clamp.level";
	private static final Module module = new Module("MuleESB");
	private final IAgent fAgent;
	private String mavenPropertiesPath;

	public Mule4BootstrapTracer(IAgent pParentAgent, AttributeListing pAttributes, ProbeIdentification pProbeID,
			Object pSampleTracedObject) {
		super(pParentAgent, pAttributes, pProbeID, pSampleTracedObject);
		fAgent = pParentAgent;
		// The probe attribute mavenPropertiesPath overrides the resource path; a null or empty
		// value falls back to the mule-module-boot-ee pom.properties path.
		mavenPropertiesPath = pAttributes.get("mavenPropertiesPath");
		if (mavenPropertiesPath == null || mavenPropertiesPath.isEmpty()) {
			mavenPropertiesPath = "META-INF/maven/com.mulesoft.mule.runtime.modules/mule-module-boot-ee/pom.properties";
		}
	}
	
	@Override
	public void ITracer_startTrace(int pContextState, InvocationData pInvocationData) {
		
		getModuleFeedback().info(module, "Disabling NIO by clamping it to zero to optimize MuleESB monitoring performance");
		setMuleVersion();
		// Reads the clamp level with 0 as the default and writes it back, so an absent property
		// becomes "0" and an existing value is kept.
		int nioClamplevel = fAgent.IAgent_getIndexedProperties().getIntProperty(NIO_CLAMP_LEVEL_PROPERTY, 0);
		getAgent().IAgent_getIndexedProperties().setProperty(NIO_CLAMP_LEVEL_PROPERTY, String.valueOf(nioClamplevel));
	}
	
	private void setMuleVersion(){
		InputStream inputStream = null;
	      try {
	         ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	         URL resource = classLoader.getResource(mavenPropertiesPath);
	         Properties prop = new Properties();
	         if (resource != null) {
	        	 inputStream = resource.openStream();
		         prop.load(inputStream);
		         String version = prop.getProperty("version");
		         // Only the part before the first dot is kept, e.g. version 4.4.0 gives 4; a
		         // missing version key gives MuleUtility.MULE_VERSION_VALUE.
		         if (version == null) version = MuleUtility.MULE_VERSION_VALUE;
		         else version = version.split("\\.")[0];
		  	     getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION, version);
	         }else{
		  	 getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION, MuleUtility.MULE_VERSION_VALUE);
	         }
		  } catch (Exception e) {
		  	getAgent().IAgent_getIndexedProperties().setProperty(MuleUtility.MULE_VERSION, MuleUtility.MULE_VERSION_VALUE);
		  } finally{
			  try {
				  if (inputStream!= null) inputStream.close();
			   } catch (IOException e) {//ignore
			   }
		  }
	      getModuleFeedback().info(module, "Mule Version is: " + getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION));
	    }
	
	@Override
	public void ITracer_finishTrace(int pContextState, InvocationData pInvocationData) {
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
	protected void doOnAbortedTransactionEndTrace(int pContextState, IStackElement pStackElement) {
	}

	@Override
	public void doOnStartTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
	}

	@Override
	public void doOnEndTrace(int pContextState, IStackElement pStackElement, ITransactionElement pTransaction) {
	}

}
