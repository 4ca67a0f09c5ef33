/*
 * Sums numeric tag values from an XML file per variable, grouped by the values of other tags, in a
 * single SAX pass. Callers set the variable-to-value-tag map and the variable-to-group-tags map,
 * then call parse. The handler collects each element's text into a per-record map. At the end of
 * every detail element it adds each variable's value to a running total, keyed by that record's
 * group tag values. The totals are read back through getLocValueMap as a map from variable name to
 * a map from group key to Double.
 */
package ibase.bi.ejb.session;

import ibase.bi.utility.BIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VarSaxTransformer extends DefaultHandler {

	/**
	 * Holds the text of the element currently being read; it is replaced with an empty buffer
	 * after each end tag.
	 */
	StringBuffer tagContentBuff = null;
	/**
	 * nameValueMap maps a variable to the tag holding its value, nameGroupMap maps a variable to
	 * its list of grouping tags, uniqueGroupVarNameMap maps each distinct grouping list to the
	 * variables sharing it, finalVarValueMap holds the totals, and tagValueMap holds the current
	 * record's tag texts.
	 */
	HashMap nameValueMap = null,
			nameGroupMap = null,
			uniqueGroupVarNameMap = null,
			finalVarValueMap = null,
			tagValueMap = null;

	public VarSaxTransformer() {
	}

	public void setNameValueMap(HashMap nameValueMap) throws Exception {
		try {
			this.nameValueMap = nameValueMap;
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw e;
		}
	}

	public void setNameGroupMap(HashMap nameGroupMap) throws Exception {
		try {
			this.nameGroupMap = nameGroupMap;
			// Rebuilding here also resets every total, so this must be called before parse, and
			// calling it again discards earlier results.
			setUniqueGroupVarNameMap();
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw e;
		}
	}

	private void setUniqueGroupVarNameMap() throws Exception {
		try {
			Iterator iter = nameGroupMap.keySet().iterator();
			uniqueGroupVarNameMap = new HashMap();
			finalVarValueMap = new HashMap();
			while (iter.hasNext()) {
				Object key = iter.next();
				ArrayList varNamesList = null;
				// ArrayList keys compare by content, so variables with equal grouping lists in the
				// same order share one entry and are evaluated together.
				if (!uniqueGroupVarNameMap.containsKey((ArrayList) nameGroupMap.get(key))) {
					varNamesList = new ArrayList();
				} else {
					varNamesList = (ArrayList) uniqueGroupVarNameMap.get((ArrayList) nameGroupMap.get(key));
				}
				varNamesList.add(key);
				uniqueGroupVarNameMap.put((ArrayList) nameGroupMap.get(key), varNamesList);
				finalVarValueMap.put(key, new HashMap());
			}
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The name is passed to SAXParser as a URI, and any failure, including a parser that rejects
	 * one of the features below, is rethrown as SAXException.
	 */
	public void parse(String locFileName)
			throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(locFileName, this);
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw new SAXException(e);
		}

	}

	@Override
	public void startDocument() throws SAXException {
		try {
			tagValueMap = new HashMap();
			tagContentBuff = new StringBuffer();

		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw new SAXException(e);
		}

	}

	@Override
	public void startElement(String namespaceURI,
			String localName,
			String tagName,
			Attributes atts)
			throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		try {
			String tagContent = new String(ch, start, length);
			// Only a chunk that is exactly a newline is skipped; other whitespace such as
			// indentation stays in the buffer.
			if (!tagContent.equals("\n")) {
				tagContentBuff.append(tagContent);
			}
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw new SAXException(e);
		}
	}

	@Override
	public void endElement(String uri, String localName,
			String tagName)
			throws SAXException {
		try {
			// Values are keyed by tag name, so if a tag repeats inside one record the last one
			// wins.
			tagValueMap.put(tagName, tagContentBuff.toString());
			tagContentBuff = new StringBuffer();
			// A detail element closes one record: its values are totalled, then the map is cleared
			// so tags do not carry over to the next record.
			if (tagName.equalsIgnoreCase("detail")) {
				evaluateLocVar();
				tagValueMap.clear();
			}
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw new SAXException(e);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	private void evaluateLocVar() throws Exception {
		try {
			Iterator iter = uniqueGroupVarNameMap.keySet().iterator();
			StringBuffer keyStrBuff;
			String varName;
			while (iter.hasNext()) {
				ArrayList groupList = (ArrayList) iter.next();
				keyStrBuff = new StringBuffer();
				for (int ctr = 0; ctr < groupList.size(); ctr++) {
					// A group tag absent from the record contributes the text null to the key.
					keyStrBuff.append(((String) tagValueMap.get(groupList.get(ctr))) + "~");
				}
				// This drops the trailing separator, so group tags REGION and TYPE with values
				// East and A give the key East~A; an empty group list gives an empty key, so every
				// record sums into one entry.
				if(keyStrBuff.length() > 0)
					keyStrBuff.deleteCharAt(keyStrBuff.length()-1);
				String keyString = keyStrBuff.toString();
				keyStrBuff = new StringBuffer();
				ArrayList varNameList = (ArrayList) uniqueGroupVarNameMap.get(groupList);
				for (int ctr = 0; ctr < varNameList.size(); ctr++) {
					varName = (String) varNameList.get(ctr);
					HashMap groupValMap = (HashMap) finalVarValueMap.get(varName);
					String currValStr = (String) tagValueMap.get(nameValueMap.get(varName));
					double currVal = 0.0;
					// Absent or blank values count as 0.0, while non-numeric text throws
					// NumberFormatException, which ends the parse as a SAXException.
					if (currValStr != null && currValStr.trim().length() > 0) {
						currVal = Double.parseDouble(currValStr.trim());
					}
					// Keeps a running sum per key: values 10 and then 5 under East~A leave 15.0.
					Double expVal = (Double) groupValMap.get(keyString);
					if (expVal != null) {
						groupValMap.put(keyString, new Double(expVal.doubleValue() + currVal));
					} else {
						groupValMap.put(keyString, new Double(currVal));
					}
				}
			}
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the live map, so a later parse keeps adding to the same totals until setNameGroupMap
	 * resets them.
	 */
	public HashMap getLocValueMap() throws Exception {
		try {
			return finalVarValueMap;
		} catch (Exception e) {
			BIException.setErrorCode(0);
			e.printStackTrace();
			throw e;
		}
	}

}
