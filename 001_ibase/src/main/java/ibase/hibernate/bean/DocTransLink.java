/*
 * Maps a DOC_TRANSACTION_LINK row to an entity whose key is the three columns DOC_ID, REF_SER and
 * REF_ID together; the other columns describe the attachment and its pages.
 */
package ibase.hibernate.bean;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A link between a document and a transaction (its series and id, the ids of several keys joined by ":").
 */
@Entity
@Table(name = "DOC_TRANSACTION_LINK")
public class DocTransLink implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "DOC_ID")
	private String docId;

	@Id
	@Column(name = "REF_SER")
	private String refSer;

	@Id
	@Column(name = "REF_ID")
	private String refId;

	@Column(name = "DOC_TYPE_ATTACH")
	private String docTypeAttach;

	@Column(name = "FILE_TYPE_ATTACH")
	private String fileTypeAttach;

	@Column(name = "PAGE_INFO")
	private String pageInfo;

	public String getDocId()
	{
		return docId;
	}

	public void setDocId(String docId)
	{
		this.docId = docId;
	}

	public String getRefSer()
	{
		return refSer;
	}

	public void setRefSer(String refSer)
	{
		this.refSer = refSer;
	}

	public String getRefId()
	{
		return refId;
	}

	public void setRefId(String refId)
	{
		this.refId = refId;
	}

	public String getDocTypeAttach()
	{
		return docTypeAttach;
	}

	public void setDocTypeAttach(String docTypeAttach)
	{
		this.docTypeAttach = docTypeAttach;
	}

	public String getFileTypeAttach()
	{
		return fileTypeAttach;
	}

	public void setFileTypeAttach(String fileTypeAttach)
	{
		this.fileTypeAttach = fileTypeAttach;
	}

	public String getPageInfo()
	{
		return pageInfo;
	}

	public void setPageInfo(String pageInfo)
	{
		this.pageInfo = pageInfo;
	}

	/**
	 * Two links are equal when document, series and id match, whatever their attachment types or
	 * page info; a null key field matches only another null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DocTransLink))
		{
			return false;
		}
		DocTransLink other = (DocTransLink) obj;
		return Objects.equals(docId, other.docId) && Objects.equals(refSer, other.refSer) && Objects.equals(refId, other.refId);
	}

	/**
	 * Hashes the same three fields as equals, so a link whose key field changes after it goes into
	 * a hash set or map is no longer found there.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(docId, refSer, refId);
	}
}
