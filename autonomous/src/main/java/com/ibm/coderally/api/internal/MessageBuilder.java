/*
 * Builds the text of one protocol message. newMessage starts a builder, setName and addField calls
 * chain in any order, and build joins them into one string.
 */
package com.ibm.coderally.api.internal;

import java.util.LinkedList;
import java.util.List;

public class MessageBuilder {
	
	class CBField {
		String key;
		String value;
	}
	
	private MessageBuilder() {
		
	}
	
	public static MessageBuilder newMessage() {
		return new MessageBuilder();
	}
	
	/**
	 * Fields keep insertion order, and a repeated key is written twice.
	 */
	private List<CBField> fields = new LinkedList<CBField>();
	
	public MessageBuilder addField(String fieldName, String fieldValue) {
		CBField cb = new CBField();
		cb.key = fieldName;
		cb.value = fieldValue;
		fields.add(cb);
		return this;
	}
	
	private String messageName;
	public MessageBuilder setName(String name) {
		messageName = name;
		return this;
	}
	
	/**
	 * Each field gets a leading space, and every field but the last also gets a trailing one. So
	 * name "X" with a=1 and b=2 gives "X a:(1)  b:(2)", and extractField still finds both values.
	 * With no fields the result is the name alone.
	 */
	public String build() {
		StringBuilder result = new StringBuilder();
		result.append(messageName);
		int size = fields.size();
		int pos = 0;
		for (CBField f : fields) {
			boolean isLast = (pos + 1 == size);
			result.append(" ");
			result.append(f.key);
			result.append(":(");
			result.append(f.value);
			result.append(")");
			if (!isLast) {
				result.append(" ");
			}
			++pos;
		}
		return result.toString();
	}

}
