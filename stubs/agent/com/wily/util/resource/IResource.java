/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.util.resource;

public interface IResource {
	String IResource_getLocation();
}
