package model.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Visitor;
import model.ZephyrDesc;
import model.ZephyrKeyword;
import model.generator.ParameterType;

/**
 * Checks a ZapiDoc's tree: every input, output and element has a known type, no api or typedef
 * name is given twice, and every api has a desc.
 */
public class CoreValidator {

	public List<ValidatorMessage> check(ZephyrDesc root) {
		final List<ValidatorMessage> messages = new ArrayList<ValidatorMessage>();
		final Set<String> typedefs = new HashSet<String>();
		for (ZephyrDesc typedef : root.findAll(ZephyrKeyword.TYPEDEF))
			typedefs.add(typedef.getValue());

		final Set<String> names = new HashSet<String>();
		root.visit(new Visitor() {
			@Override
			public void visit(ZephyrDesc desc, int indentLevel) {
				switch (desc.getKeyword()) {
				case API:
					if (desc.getChild(ZephyrKeyword.DESC) == null)
						messages.add(new ValidatorMessage(desc, MessageType.WARNING, "api " + desc.getValue() + " has no desc"));
					// fall through: api names are checked like typedef names
				case TYPEDEF:
					if (!names.add(desc.getKeyword() + " " + desc.getValue()))
						messages.add(new ValidatorMessage(desc, MessageType.ERROR, "duplicate " + desc.getKeyword().name().toLowerCase() + " " + desc.getValue()));
					break;
				case INPUT:
				case OUTPUT:
				case ELEMENT:
					ZephyrDesc type = desc.getChild(ZephyrKeyword.TYPE);
					if (type == null) {
						messages.add(new ValidatorMessage(desc, MessageType.ERROR, "missing type of " + desc.getValue()));
						break;
					}
					String typeName = type.getValue().replaceAll("\\[\\]$", "");
					if (ParameterType.forName(typeName) == null && !typedefs.contains(typeName))
						messages.add(new ValidatorMessage(type, MessageType.ERROR, "unknown type " + type.getValue()));
					break;
				default:
					break;
				}
			}
		});
		return messages;
	}
}
