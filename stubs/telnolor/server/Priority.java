// Stand-in for the server's command and packet priorities.
package telnolor.server;

public enum Priority {
	HIGH, NORMAL, LOW
}
