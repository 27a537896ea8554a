package model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One line of a ZapiDoc: its keyword, the rest of the line as its value, its 1-based line number,
 * and the lines nested under it.
 */
public class ZephyrDesc {

	private final ZephyrKeyword keyword;
	private final String value;
	private final int lineNumber;
	private final List<ZephyrDesc> children = new ArrayList<ZephyrDesc>();

	public ZephyrDesc(ZephyrKeyword keyword, String value, int lineNumber) {
		this.keyword = keyword;
		this.value = value;
		this.lineNumber = lineNumber;
	}

	public ZephyrKeyword getKeyword() {
		return keyword;
	}

	public String getValue() {
		return value;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public List<ZephyrDesc> getChildren() {
		return children;
	}

	/**
	 * The first child with the keyword, or null.
	 */
	public ZephyrDesc getChild(ZephyrKeyword childKeyword) {
		for (ZephyrDesc child : children)
			if (child.keyword == childKeyword)
				return child;
		return null;
	}

	/**
	 * This node and every node below it with the keyword, in file order.
	 */
	public List<ZephyrDesc> findAll(final ZephyrKeyword findKeyword) {
		final List<ZephyrDesc> found = new ArrayList<ZephyrDesc>();
		visit(new Visitor() {
			@Override
			public void visit(ZephyrDesc desc, int indentLevel) {
				if (desc.keyword == findKeyword)
					found.add(desc);
			}
		});
		return found;
	}

	/**
	 * Visits this node at depth 0, then every node below it, parents before their children.
	 */
	public void visit(Visitor visitor) {
		visit(visitor, 0);
	}

	private void visit(Visitor visitor, int indentLevel) {
		visitor.visit(this, indentLevel);
		for (ZephyrDesc child : children)
			child.visit(visitor, indentLevel + 1);
	}

	/**
	 * The same line of the same doc is the same node, also in a filtered copy of the tree.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ZephyrDesc))
			return false;
		ZephyrDesc desc = (ZephyrDesc) other;
		return keyword == desc.keyword && Objects.equals(value, desc.value) && lineNumber == desc.lineNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(keyword, value, lineNumber);
	}

	@Override
	public String toString() {
		return value == null || value.isEmpty() ? keyword.name().toLowerCase() : value;
	}
}
