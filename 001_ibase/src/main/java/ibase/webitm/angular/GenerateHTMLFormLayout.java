package ibase.webitm.angular;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.DWFactory;
import ibase.webitm.utility.DWObject;
import ibase.webitm.utility.ITMException;

/**
 * The HTML of an object's forms in its Angular component: the header form as labelled inputs bound
 * to header.<column>, each detail form as a table of rows bound to details['<form>']; then the
 * component's .html and .css files.
 */
public class GenerateHTMLFormLayout extends BuildAngularLayout
{
	private UserInfoBean userInfo = null;
	private String objName = "";
	private String objContext = "";
	private DWObject dwObject = null;

	public GenerateHTMLFormLayout(UserInfoBean userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * Reads the labels of the form's columns from its metadata (objName2objContext).
	 */
	public void setLocaleLabels(String objName, String objContext, String pageContext, HashMap<String, String> propEditorInfoMap, UserInfoBean userInfo) throws ITMException
	{
		this.objName = objName;
		this.objContext = objContext;
		// The metadata name is objName, then "2", then objContext: "sales" with context "1" gives
		// "sales21". Both getHeaderHTML and getDetailHTML need this call first.
		dwObject = new DWFactory(userInfo).getDataWindow(objName + "2" + objContext);
	}

	/**
	 * The header form: a labelled input per column; a key column is read-only unless KEY_FLAG is M
	 * (keys typed by the user).
	 */
	public String getHeaderHTML(HashMap<String, Object> paramMap, UserInfoBean userInfo, String formTitle)
	{
		// The form id is "form" followed by the context, e.g. form1. The title is inserted as
		// given, not escaped.
		StringBuilder html = new StringBuilder("<div class=\"header-form\" id=\"form").append(objContext).append("\">\n\t<h3>").append(formTitle).append("</h3>\n");
		for (Map.Entry<String, String> column : dwObject.getLabels().entrySet())
		{
			String name = column.getKey();
			// A key column is read-only unless KEY_FLAG is exactly "M". A missing KEY_FLAG leaves
			// keys read-only.
			boolean readOnly = dwObject.getPrimaryKeyLogNameList().contains(name) && !"M".equals(paramMap.get("KEY_FLAG"));
			html.append("\t<div class=\"field\"><label for=\"").append(name).append("\">").append(column.getValue()).append("</label>")
				.append(input("header." + name, name)).append(readOnly ? " readonly" : "").append("></div>\n");
		}
		return html.append("</div>\n").toString();
	}

	/**
	 * A detail form: a table with a column per metadata column and a row per detail row, and a tax
	 * button when the form has tax (IS_TAX_APPL).
	 */
	public String getDetailHTML(HashMap<String, Object> paramMap, UserInfoBean userInfo, String formTitle)
	{
		StringBuilder html = new StringBuilder("<div class=\"detail-form\" id=\"form").append(objContext).append("\">\n\t<h3>").append(formTitle).append("</h3>\n\t<table>\n\t\t<tr>");
		dwObject.getLabels().values().forEach(label -> html.append("<th>").append(label).append("</th>"));
		// One table row is drawn per entry of details[objContext], and each cell binds to
		// row.<column>.
		html.append("</tr>\n\t\t<tr *ngFor=\"let row of details['").append(objContext).append("']\">");
		dwObject.getLabels().keySet().forEach(name -> html.append("<td>").append(input("row." + name, name)).append("></td>"));
		html.append("</tr>\n\t</table>\n");
		// Only a Boolean TRUE shows the tax button; a String "true" does not.
		if (Boolean.TRUE.equals(paramMap.get("IS_TAX_APPL")))
		{
			html.append("\t<button type=\"button\" (click)=\"showTax('").append(objContext).append("')\">Tax</button>\n");
		}
		return html.append("</div>\n").toString();
	}

	/**
	 * Writes <objName>.component.html (the forms under the title) and <objName>.component.css.
	 */
	public void buildHTMLandCSSFile(String html, String title) throws IOException
	{
		// All the forms share one <form>, and its submit button calls save().
		writeFile(objName + ".component.html", "<h2>" + title + "</h2>\n<form (ngSubmit)=\"save()\">\n" + html + "<button type=\"submit\">Save</button>\n</form>\n");
		writeFile(objName + ".component.css", ".field { margin: 4px 0; }\n.field label { display: inline-block; width: 160px; }\ntable { border-collapse: collapse; }\nth, td { border: 1px solid #ccc; padding: 2px; }\n");
	}

	/**
	 * The opening of an input bound to model: its type from the column's type, required when the
	 * column is mandatory; the caller closes it.
	 */
	private String input(String model, String name)
	{
		// A column with no type becomes the string "null" here and falls through to a text input.
		String colType = String.valueOf(dwObject.getUpdateableLogNameColType().get(name)).toUpperCase();
		// A type starting with NUM or DEC (NUMBER, DECIMAL) gives a number input, one starting
		// with DATE (DATE, DATETIME) gives a date input, and anything else gives text.
		String type = colType.startsWith("NUM") || colType.startsWith("DEC") ? "number" : colType.startsWith("DATE") ? "date" : "text";
		return "<input type=\"" + type + "\" name=\"" + model + "\" [(ngModel)]=\"" + model + "\"" + (dwObject.getMandatoryLogNameList().contains(name) ? " required" : "");
	}
}
