// Stand-in for the kernel's lifecycle interface: called once the bean's fields are injected.
package telnolor.kernel.beans;

public interface Initializable {

	void initialize();
}
