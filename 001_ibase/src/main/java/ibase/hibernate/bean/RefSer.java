/*
 * Maps a REFSER row to an entity keyed by REF_SER, the series code, with its description.
 */
package ibase.hibernate.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A transaction series and its description.
 */
@Entity
@Table(name = "REFSER")
public class RefSer implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "REF_SER")
	private String refSer;

	/**
	 * The Java name refSerDescr differs from its column, DESCR, so queries on the entity use
	 * refSerDescr.
	 */
	@Column(name = "DESCR")
	private String refSerDescr;

	public String getRefSer()
	{
		return refSer;
	}

	public void setRefSer(String refSer)
	{
		this.refSer = refSer;
	}

	public String getRefSerDescr()
	{
		return refSerDescr;
	}

	public void setRefSerDescr(String refSerDescr)
	{
		this.refSerDescr = refSerDescr;
	}
}
