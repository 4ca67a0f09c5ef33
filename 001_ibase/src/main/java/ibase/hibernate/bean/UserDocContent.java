/*
 * Maps a USER_DOC_CONTENTS row to an entity keyed by DOC_ID and USER_ID together, holding that
 * user's status, pin flag and three timestamps for the document.
 */
package ibase.hibernate.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A document in a user's content library: one row per document and user.
 */
@Entity
@Table(name = "USER_DOC_CONTENTS")
public class UserDocContent implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "DOC_ID")
	private String docId;

	@Id
	@Column(name = "USER_ID")
	private String userId;

	@Column(name = "DOC_STATUS")
	private String docStatus;

	/**
	 * A Character, so a row whose PINNED is NULL reads back as null, while setPinned takes a
	 * primitive char and cannot set null.
	 */
	@Column(name = "PINNED")
	private Character pinned;

	/**
	 * All three dates are TIMESTAMP columns, keeping the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREA_DATE")
	private Date creaDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LAST_USER_ACC_DATE")
	private Date lastUserAccDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LAST_GEN_ACC_DATE")
	private Date lastGenAccDate;

	public String getDocId()
	{
		return docId;
	}

	public void setDocId(String docId)
	{
		this.docId = docId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getDocStatus()
	{
		return docStatus;
	}

	public void setDocStatus(String docStatus)
	{
		this.docStatus = docStatus;
	}

	public Character getPinned()
	{
		return pinned;
	}

	public void setPinned(char pinned)
	{
		this.pinned = pinned;
	}

	public Date getCreaDate()
	{
		return creaDate;
	}

	public void setCreaDate(Date creaDate)
	{
		this.creaDate = creaDate;
	}

	public Date getLastUserAccDate()
	{
		return lastUserAccDate;
	}

	public void setLastUserAccDate(Date lastUserAccDate)
	{
		this.lastUserAccDate = lastUserAccDate;
	}

	public Date getLastGenAccDate()
	{
		return lastGenAccDate;
	}

	public void setLastGenAccDate(Date lastGenAccDate)
	{
		this.lastGenAccDate = lastGenAccDate;
	}

	/**
	 * Equal when document and user match, whatever the status, pin or dates; hashCode below uses
	 * the same pair to stay consistent.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof UserDocContent))
		{
			return false;
		}
		UserDocContent other = (UserDocContent) obj;
		return Objects.equals(docId, other.docId) && Objects.equals(userId, other.userId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(docId, userId);
	}
}
