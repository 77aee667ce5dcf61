/*
 * Stand-in for the ERP platform's combiner of a solution entity with a plugin's part of it: the
 * plugin's attributes win; its child nodes are matched by id (nodes without id, such as
 * TableFields, by tag and name) and merged, unmatched ones appended; properties are matched by
 * their Name and replaced, unmatched ones appended.
 */
package dravedor.erp.framework.core.solution;

import java.util.List;
import java.util.Objects;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class SolutionEntityCombiner {

	@SuppressWarnings("unchecked")
	public void combineEntity(Element solutionRoot, Element pluginRoot) {
		for (Attribute attribute : (List<Attribute>) pluginRoot.attributes()) {
			solutionRoot.addAttribute(attribute.getName(), attribute.getValue());
		}
		for (Element child : (List<Element>) pluginRoot.elements()) {
			Element match = null;
			for (Element candidate : (List<Element>) solutionRoot.elements(child.getName())) {
				if ("Property".equals(child.getName())
						? Objects.equals(candidate.elementText("Name"), child.elementText("Name"))
						: Objects.equals(candidate.attributeValue("id"), child.attributeValue("id"))
								&& (child.attributeValue("id") != null
										|| Objects.equals(candidate.attributeValue("name"), child.attributeValue("name")))) {
					match = candidate;
					break;
				}
			}
			if (match == null) {
				solutionRoot.add(child.createCopy());
			} else if ("Property".equals(child.getName())) {
				List<Element> siblings = solutionRoot.elements();
				siblings.set(siblings.indexOf(match), child.createCopy());
			} else {
				combineEntity(match, child);
			}
		}
	}
}
