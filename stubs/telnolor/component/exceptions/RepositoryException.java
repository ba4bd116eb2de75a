// Stand-in for the repository's exception; a request that meets it fails with internal-server-error.
package telnolor.component.exceptions;

public class RepositoryException extends ComponentException {

	public RepositoryException() {
		super("internal-server-error");
	}
}
