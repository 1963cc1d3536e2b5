/*
 * Re-indents an XML string in one char-by-char pass driven by a small state machine. Characters
 * gather in mem until a '<' or '>' ends a token. Each opening tag pushes its name on a stack and
 * each closing tag pops it; the stack depth times indentation gives how many copies of
 * indentString start each output line.
 */
package com.zaltarix.ixgyro.util;

import java.util.Stack;

/**
 * Static class to do some simple pretty printing of xml data contained in Strings.
 */
public class XMLPrettyPrinter {

	public static final int DEFAULT_INDENTATION = 2;
	public static final String DEFAULT_INDENT_STRING = " ";
	
	private static enum STATES { OPEN_TAG, CLOSING_TAG, CONTENT, START_QMARK, END_QMARK, START_STRING, END_STRING };
	
	public static String prettyPrint(String xml, int indentation, String indentString) throws Exception {
		
		Stack<String> stack = new Stack<String>();
		
		String actTagname = "";
		String mem = "";
		STATES state = STATES.CONTENT;
		// Holds the state to return to when a quoted string ends, so a quote inside a tag returns
		// to OPEN_TAG and one in text returns to CONTENT.
		STATES stringState = null;
		
		String output = "";
		char ch;
		for (int i=0; i<xml.length(); i++) {
			ch = xml.charAt(i);
			switch (ch) {
			case '<':
				if (!state.equals(STATES.CONTENT)) throw new RuntimeException("expected to be in State CONTENT but was in "+state+" at char "+i);
				if (!mem.equals("")) {
					// Text between tags is flushed at the next '<', one line per newline. It sits
					// one level deeper than its enclosing tag, hence size() rather than size()-1.
					output+=splitIndentLines(mem, stack.size() * indentation, indentString);
					mem = "";
				}
				if (!state.equals(STATES.START_QMARK)) state = STATES.OPEN_TAG;
				mem+="<";
				break;
			case '/':
				if (state.equals(STATES.OPEN_TAG)) state = STATES.CLOSING_TAG;
				mem+="/";
				break;
			case ' ':
			case '\t':
				if (state.equals(STATES.OPEN_TAG)) {
					if (actTagname.equals("") && !mem.equals("")) actTagname = mem;
					mem+=ch;
					break;
				}
				if (state.equals(STATES.START_QMARK) || state.equals(STATES.START_STRING) || state.equals(STATES.CONTENT)) {
					mem+=ch;
					break;
				}
			case '\r':
				// carriage returns, and blanks/tabs in closing tags, are dropped
				break;
			case '"':
				if (state.equals(STATES.START_STRING)) {
					if (mem.charAt(mem.length()-1)=='\\') {
						mem+=ch;
						break;
					}
					if (stringState==null) throw new RuntimeException("stringState should not be null, when finish reading a String");
					state = stringState;
					stringState = null;
					mem+=ch;
				} else {
					stringState = state;
					state = STATES.START_STRING;
					mem+=ch;
				}
				break;
			case '?':
				if (state.equals(STATES.OPEN_TAG)) {
					state = STATES.START_QMARK;
				} else if (state.equals(STATES.START_QMARK)) {
					state = STATES.END_QMARK;
				}
				mem+="?";
				break;
			case '>':
				if (state.equals(STATES.CONTENT)) throw new RuntimeException("found parser to be in state CONTENT while parsing a '>' at char "+i+" with the following text still open to be parsed: "+xml.substring(i));
				if (state.equals(STATES.OPEN_TAG)) {
					actTagname = findTagname(mem);
					stack.push(actTagname);
					// The name is pushed first, so size()-1 indents the tag at its parent's level.
					output+=generateLine(mem+">", (stack.size()-1) * indentation, indentString);
				} else if (state.equals(STATES.END_QMARK)) {
					// For the leading <?xml ...?> the stack is empty, so the count is -1 and
					// generateLine writes no prefix.
					output+=generateLine(mem+">", (stack.size()-1) * indentation, indentString);
				} else if (state.equals(STATES.START_QMARK)) {
					mem+=ch;
				} else {
					// Skips the leading "</" and only requires the rest to contain the top name. A
					// mismatch throws a checked Exception, while other syntax errors throw
					// RuntimeException.
					if (stack.empty() || !mem.substring(2).contains(stack.peek())) throw new Exception("didn't find opening tag for tag "+mem+"> at pos "+(i-mem.length()));
					actTagname = stack.pop();
					output+=generateLine("</"+actTagname+">", stack.size() * indentation, indentString);
				}
				mem = "";
				actTagname = "";
				state = STATES.CONTENT;
				break;
			default:
				mem+=ch;
			}
		}
		
		// With indentation 2 and a blank as indentString, <a><b>x</b></a> becomes five lines: <a>,
		// then <b> after two blanks, x after four, </b> after two, and </a>.
		return output;
	}
	
	/**
	 * Pretty-Print the input xml with default values for indentation and indentString.
	 * @param xml
	 * @return
	 * @throws Exception
	 * @see #DEFAULT_INDENTATION
	 * @see #DEFAULT_INDENT_STRING
	 * @see #prettyPrint(String, int, String)
	 */
	public static String prettyPrint(String xml) throws Exception {
		return prettyPrint(xml, DEFAULT_INDENTATION, DEFAULT_INDENT_STRING);
	}
	
	private static String findTagname(String heap) {
		// Takes the text between '<' and the first blank, so <kml xmlns="..." gives kml and
		// <Folder gives Folder.
		return (heap.contains(" ")) ? heap.split(" ")[0].substring(1) : heap.substring(1);
	}
	
	private static String generateLine(String mem, int indentation, String indentString) {
		String prefix = "";
		for (int i=0; i<indentation; i++) prefix+=indentString;
		return prefix + mem + "\n";
	}
	
	private static String splitIndentLines(String mem, int indentation, String indentString) {
		String out = "";
		// String.split drops trailing empty strings, so text ending in a newline adds no blank
		// line, while leading blanks are kept.
		String[] lines = mem.split("\n");
		for (String ln : lines) {
			out+=generateLine(ln, indentation, indentString);
		}
		return out;
	}
}
