package ca.selmetor.ict.nlp.structpred.json;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads values out of JSON files.
 */
public class JSONUtil {

	/**
	 * Every value of the field named key, at any depth, in a file holding one or more JSON
	 * values (for example one object per line), in file order. An array value gives each of its
	 * elements.
	 */
	public static List<String> getValues(File file, String key) throws IOException {
		List<String> toRet = new ArrayList<String>();
		MappingIterator<JsonNode> it = new ObjectMapper().readerFor(JsonNode.class).readValues(file);
		try {
			while (it.hasNext()) {
				collect(it.next(), key, toRet);
			}
		} finally {
			it.close();
		}
		return toRet;
	}

	private static void collect(JsonNode node, String key, List<String> values) {
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				if (field.getKey().equals(key)) {
					if (field.getValue().isArray()) {
						for (JsonNode v : field.getValue()) {
							values.add(v.isValueNode() ? v.asText() : v.toString());
						}
					} else {
						values.add(field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString());
					}
				} else {
					collect(field.getValue(), key, values);
				}
			}
		} else if (node.isArray()) {
			for (JsonNode v : node) {
				collect(v, key, values);
			}
		}
	}
}
