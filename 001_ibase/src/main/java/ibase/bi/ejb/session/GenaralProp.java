package ibase.bi.ejb.session;

import java.io.Serializable;

/**
 * The general properties of a BI report: its display option, the theme stylesheet it is shown with.
 */
public class GenaralProp implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so a report with no theme set sends "" as its theme.
	 */
	private String displayOpt = "";

	public String getDisplayOpt()
	{
		return displayOpt;
	}

	public void setDisplayOpt(String displayOpt)
	{
		this.displayOpt = displayOpt;
	}
}
