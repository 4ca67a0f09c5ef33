/*
 * Maps each DOC_CONTENTS row to an entity keyed by DOC_ID alone, so there is one row per document,
 * with a getter and setter per column that Hibernate and callers use to read and write it.
 */
package ibase.hibernate.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A document's content: its file details, overview and extracted data.
 */
@Entity
@Table(name = "DOC_CONTENTS")
public class DocContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Equality is not overridden here, so two instances with the same id compare equal only when
	 * they are the same object.
	 */
	@Id
	@Column(name = "DOC_ID")
	private String docId;

	@Column(name = "DOC_NAME")
	private String docName;

	/**
	 * A primitive int, so a new object holds 0 pages rather than null until it is set.
	 */
	@Column(name = "DOC_PAGES")
	private int docPages;

	@Column(name = "DOC_TYPE")
	private String docType;

	@Column(name = "ADD_USER")
	private String addUser;

	/**
	 * TIMESTAMP keeps the time of day as well as the date when the value is stored.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "ADD_DATE")
	private Date addDate;

	/**
	 * Both text columns are mapped as large objects, so their length is not held to a plain string
	 * column's limit.
	 */
	@Lob
	@Column(name = "OVERVIEW_DATA")
	private String overviewData;

	@Lob
	@Column(name = "EXTRACTED_DATA")
	private String extractedData;

	public String getDocId()
	{
		return docId;
	}

	public void setDocId(String docId)
	{
		this.docId = docId;
	}

	public String getDocName()
	{
		return docName;
	}

	public void setDocName(String docName)
	{
		this.docName = docName;
	}

	public int getDocPages()
	{
		return docPages;
	}

	public void setDocPages(int docPages)
	{
		this.docPages = docPages;
	}

	public String getDocType()
	{
		return docType;
	}

	public void setDocType(String docType)
	{
		this.docType = docType;
	}

	public String getAddUser()
	{
		return addUser;
	}

	public void setAddUser(String addUser)
	{
		this.addUser = addUser;
	}

	public Date getAddDate()
	{
		return addDate;
	}

	public void setAddDate(Date addDate)
	{
		this.addDate = addDate;
	}

	public String getOverviewData()
	{
		return overviewData;
	}

	public void setOverviewData(String overviewData)
	{
		this.overviewData = overviewData;
	}

	public String getExtractedData()
	{
		return extractedData;
	}

	public void setExtractedData(String extractedData)
	{
		this.extractedData = extractedData;
	}
}
