// Stand-in for the pubsub component's exception: a failed pubsub request with its XMPP error condition.
package telnolor.pubsub.exceptions;

import telnolor.component.exceptions.ComponentException;

public class PubSubException extends ComponentException {

	public PubSubException(String errorCondition) {
		super(errorCondition);
	}
}
