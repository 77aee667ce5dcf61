/*
 * Unchecked exception for a rejected node name; DoMerge shows its message to the user.
 */
package dravedor.gdt.designer.core.got.node;

/**
 * 节点名称无效
 */
public class NodeNameInvalidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NodeNameInvalidException(String message) {
		super(message);
	}
}
