/*
 * Hibernate entity for rows of DOC_TYPE_PROC, also indexed by Hibernate Search and bindable as the
 * XML root DocTypeProc. A row is identified by docType, entType and entCode together, and carries
 * a name, processing method, file type, two large text columns and two keywords. The mapping
 * annotations sit on the fields, so persistence reads and writes the fields directly, and the
 * getters and setters serve callers and the JSON output.
 */
package ibase.hibernate.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.search.annotations.Indexed;
import org.json.JSONObject;

//@formatter:off 
@Indexed
@Entity
@Table(name = "DOC_TYPE_PROC")
@XmlRootElement(name = "DocTypeProc")
public class DocTypeProc implements Serializable{

	private static final long serialVersionUID = 1L;
	@Id 
	@Column(name="DOC_TYPE")
	private String docType;
	@Id 
	@Column(name="ENT_TYPE")
	private String entType;
	@Id 
	@Column(name="ENT_CODE")
	private String entCode;
	@Column(name="ENT_NAME")
	private String entName;
	@Column(name="PROC_MTD")
	private String procMtd;
	@Column(name="FILE_TYPE")
	private String fileType;
	@Lob
	@Column(name="AI_PROC_TEMPL")
	private String aiProcTempl;
	@Lob 
	@Column(name="AI_PROC_VARIABLES")
	private String aiProcVariables;
	@Column(name="KEYWORD1")
	private String keyword1;
	@Column(name="KEYWORD2")
	private String keyword2;

	public DocTypeProc() {
		 super();
	}
    
	public DocTypeProc(String docType, String entType, String entCode, String entName,
			String procMtd, String fileType, String aiProcTempl,
			String aiProcVariables, String keyword1, String keyword2) {
		super();
		this.docType = docType;
		this.entType = entType;
		this.entCode = entCode;
		this.entName = entName;
		this.procMtd = procMtd;
		this.fileType = fileType;
		this.aiProcTempl = aiProcTempl;
		this.aiProcVariables = aiProcVariables;
		this.keyword1 = keyword1;
		this.keyword2 = keyword2;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getEntType() {
		return entType;
	}

	public void setEntType(String entType) {
		this.entType = entType;
	}

	public String getEntCode() {
		return entCode;
	}

	public void setEntCode(String entCode) {
		this.entCode = entCode;
	}

	public String getEntName() {
		return entName;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	public String getProcMtd() {
		return procMtd;
	}

	public void setProcMtd(String procMtd) {
		this.procMtd = procMtd;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getAiProcTempl() {
		return aiProcTempl;
	}

	public void setAiProcTempl(String aiProcTempl) {
		this.aiProcTempl = aiProcTempl;
	}

	public String getAiProcVariables() {
		return aiProcVariables;
	}

	public void setAiProcVariables(String aiProcVariables) {
		this.aiProcVariables = aiProcVariables;
	}

	public String getKeyword1() {
		return keyword1;
	}

	public void setKeyword1(String keyword1) {
		this.keyword1 = keyword1;
	}

	public String getKeyword2() {
		return keyword2;
	}

	public void setKeyword2(String keyword2) {
		this.keyword2 = keyword2;
	}

	@Override
	public String toString() {
		// JSONObject builds the text from the public getters and leaves out null values, so a row
		// with only docType INV set prints [{"docType":"INV"}] after the prefix.
		return "\n DocTypeProc.toString >> [" + new JSONObject(this).toString() + "]";
	}
	
	
}
