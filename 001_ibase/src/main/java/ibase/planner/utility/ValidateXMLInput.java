package ibase.planner.utility;

import java.io.File;
import java.io.StringReader;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;

/**
 * Transforms the planner's XML with its stylesheets (APPLICATION_CONTEXT/planner/xsl) into files
 * that the web app serves (APPLICATION_CONTEXT/planner/data).
 */
public class ValidateXMLInput
{
	/**
	 * Writes the XML transformed by the named stylesheet to a new file <prefix><id><extension>;
	 * answers its path.
	 */
	public String validate(String xslFileName, String xmlString, String outFilePrefix, String outFileExtension) throws ITMException
	{
		try
		{
			File plannerDir = new File(CommonConstants.APPLICATION_CONTEXT, "planner");
			// A random UUID without hyphens names each output. For example, prefix "plan_" and
			// ".html" give plan_ followed by 32 hex characters and .html.
			File outFile = new File(new File(plannerDir, "data"), outFilePrefix + UUID.randomUUID().toString().replace("-", "") + outFileExtension);
			// Creates planner/data on first use.
			outFile.getParentFile().mkdirs();
			TransformerFactory factory = TransformerFactory.newInstance();
			// Secure processing limits what the stylesheet may reach, such as extension functions.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// getName keeps only the last part of xslFileName, so the stylesheet is always read
			// from planner/xsl.
			Transformer transformer = factory.newTransformer(new StreamSource(new File(new File(plannerDir, "xsl"), new File(xslFileName).getName())));
			transformer.transform(new StreamSource(new StringReader(xmlString)), new StreamResult(outFile));
			BaseLogger.log("3", null, null, "ValidateXMLInput.validate() [" + xslFileName + "] wrote [" + outFile + "]");
			return outFile.getPath();
		}
		catch (Exception e)
		{
			// Any failure, including a missing stylesheet, reaches the caller as ITMException.
			throw new ITMException(e);
		}
	}
}
