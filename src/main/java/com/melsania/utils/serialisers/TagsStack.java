/*
 * Keeps one flag per nesting level telling whether its start tag is still open; down() pushes
 * false and the setters replace only the innermost flag.
 */
package com.melsania.utils.serialisers;

import java.util.Stack;

public class TagsStack
{
	private Stack stack = new Stack();

	public TagsStack()
	{
		down();
	}

	public void down()
	{
		stack.push(Boolean.FALSE);
	}

	public void up()
	{
		stack.pop();
	}

	public void setStartTagClosed()
	{
		stack.pop();
		stack.push(Boolean.FALSE);
	}

	public void setStartTagOpen()
	{
		stack.pop();
		stack.push(Boolean.TRUE);
	}

	public boolean isStartTagOpen()
	{
		Boolean value = (Boolean) stack.peek();
		return value.booleanValue();
	}
}
