// Stand-in for the kernel's lifecycle interface: called before the bean is unregistered.
package telnolor.kernel.beans;

public interface UnregisterAware {

	void beforeUnregister();
}
