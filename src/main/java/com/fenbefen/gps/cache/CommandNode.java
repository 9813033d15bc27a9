/*
 * A leaf tree node pairing a Command with its display label. It reports no parent and no children,
 * and addChild ignores any node it is given, so it never holds a subtree.
 */
package com.fenbefen.gps.cache;

public final class CommandNode extends TreeNode {

	Command command;
	String label;
	TreeNode[] emptyChildren = new TreeNode[0];

	public CommandNode(Command command, String label) {
		this.command = command;
		this.label = label;
	}

	@Override
	public final TreeNode getParent() {
		return null;
	}

	@Override
	public final TreeNode[] getChildren() {
		return emptyChildren;
	}

	@Override
	public final NodeType getType() {
		return NodeType.COMMAND;
	}

	@Override
	public final void addChild(TreeNode node) {
	}

	public final Command getCommand() {
		return command;
	}

	public final String getLabel() {
		return label;
	}

}
