package com.lanretec.framework.os;

/**
 * Socket connection. Nothing in the tree uses its members, so none are declared.
 */
public abstract class SocketConnector {
}
