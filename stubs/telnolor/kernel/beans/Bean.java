// Stand-in for the kernel's bean annotation: the bean's name, its parent bean class and whether it is active.
package telnolor.kernel.beans;

public @interface Bean {

	String name();

	Class<?> parent();

	boolean active();
}
