// Stand-in for the unavailable jeus.io.protocol.message.MessageConstant library interface, written for this project.
package jeus.io.protocol.message;

public interface MessageConstant {
}
