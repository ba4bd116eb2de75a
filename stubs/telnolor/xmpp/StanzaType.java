// Stand-in for the server's stanza types: the values of a stanza's type attribute.
package telnolor.xmpp;

public enum StanzaType {
	get, set, result, error, unavailable, chat
}
