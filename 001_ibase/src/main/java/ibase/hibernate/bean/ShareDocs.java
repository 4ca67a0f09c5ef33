/*
 * Hibernate entity for the SHARE_DOCS table, indexed by Hibernate Search and bound to the XML root
 * name ContentLibrary. A record pairs a document with a user as its key, names the user it is
 * shared with, and keeps remarks, a share status and add and change audit columns for terminal,
 * user and date. Annotations sit on fields, so persistence uses the fields directly.
 */
package ibase.hibernate.bean;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.search.annotations.Indexed;

//@formatter:off 
@Indexed
@Entity
@Table(name = "SHARE_DOCS")
@XmlRootElement(name = "ContentLibrary")
public class ShareDocs implements Serializable {

	private static final long serialVersionUID = 1L;
	@Id @Column(name="DOC_ID")
	private String docId;
	
	@Id @Column(name="USER_ID")
	private String userId;
	
	@Column(name="USER_ID_SHARED")
	private String userIdShared;
	
	@Column(name="REMARKS")
	private String remarks;
	
	@Column(name="SHARE_STATUS")
	private String shareStatus;
	
	@Column(name="ADD_TERM")
	private String addTerm;
	
	@Column(name="ADD_USER")
	private String addUser;
	
	@Column(name="ADD_DATE")
	private Date addDate;
	
	@Column(name="CHG_TERM")
	private String chgTerm;
	
	@Column(name="CHG_USER")
	private String chgUser;
	
	@Column(name="CHG_DATE")
	private Date chgDate;
	
	public ShareDocs() {
		super();
	}
	
	/**
	 * The constructor takes userId before docId, the reverse of the field order, so positional
	 * callers must pass the user first.
	 */
	public ShareDocs(String userId, String docId, String userIdShared,
			String remarks, String shareStatus, String addTerm, String addUser,
			Date addDate, String chgTerm, String chgUser, Date chgDate) {
		super();
		this.userId = userId;		
		this.docId = docId;		
		this.userIdShared = userIdShared;
		this.remarks = remarks;
		this.shareStatus = shareStatus;
		this.addTerm = addTerm;
		this.addUser = addUser;
		this.addDate = addDate;
		this.chgTerm = chgTerm;
		this.chgUser = chgUser;
		this.chgDate = chgDate;
	}

	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	public String getUserIdShared() {
		return userIdShared;
	}
	public void setUserIdShared(String userIdShared) {
		this.userIdShared = userIdShared;
	}
	public String getRemarks() {
		return remarks;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public String getShareStatus() {
		return shareStatus;
	}
	public void setShareStatus(String shareStatus) {
		this.shareStatus = shareStatus;
	}
	public String getAddTerm() {
		return addTerm;
	}
	public void setAddTerm(String addTerm) {
		this.addTerm = addTerm;
	}
	public String getAddUser() {
		return addUser;
	}
	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}
	public Date getAddDate() {
		return addDate;
	}
	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}
	public String getChgTerm() {
		return chgTerm;
	}
	public void setChgTerm(String chgTerm) {
		this.chgTerm = chgTerm;
	}
	/**
	 * A lower-case c after get or set still gives the bean property names chgUser and chgDate, so
	 * these accessors pair with the field names; the column mapping does not depend on them.
	 */
	public String getchgUser() {
		return chgUser;
	}
	public void setchgUser(String chgUser) {
		this.chgUser = chgUser;
	}
	public Date getchgDate() {
		return chgDate;
	}
	public void setChgDate(Date chgDate) {
		this.chgDate = chgDate;
	}
	
	
}
