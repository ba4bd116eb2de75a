// Stand-in for the component's exception: a failed request, with the XMPP error condition of its reply.
package telnolor.component.exceptions;

public class ComponentException extends Exception {

	private final String errorCondition;

	public ComponentException(String errorCondition) {
		super(errorCondition);
		this.errorCondition = errorCondition;
	}

	public String getErrorCondition() {
		return errorCondition;
	}
}
