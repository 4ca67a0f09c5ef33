/*
 * Carries one object's display and setup values as strings, each starting as "" and read or
 * written only through its getter and setter; it has no mapping annotations.
 */
package ibase.hibernate.bean;

/**
 * An object associated with a document type, as the content library shows it: its menu entry, its
 * transaction setup and how many transactions of its series the document is linked to.
 */
public class ObjDetails
{
	/**
	 * Field and accessor names keep the underscores, so JavaBeans introspection sees properties
	 * such as obj_name and icon_path rather than camel-case names.
	 */
	private String obj_name = "";
	private String descr = "";
	private String comments = "";
	private String icon_path = "";
	private String ref_ser = "";
	private String thumb_obj = "";
	private String thumb_image_col = "";
	private String thumb_alt_col = "";
	private String table_name = "";
	/**
	 * The name trand_id_col is used as it stands by getTrand_id_col and setTrand_id_col; renaming
	 * the field without them changes nothing for callers, renaming them changes the property name.
	 */
	private String trand_id_col = "";
	/**
	 * Held as a string like every other field, so the count is kept in text form and callers must
	 * parse it to compute with it.
	 */
	private String ref_ser_count = "";

	public String getObj_name() { return obj_name; }
	public void setObj_name(String obj_name) { this.obj_name = obj_name; }
	public String getDescr() { return descr; }
	public void setDescr(String descr) { this.descr = descr; }
	public String getComments() { return comments; }
	public void setComments(String comments) { this.comments = comments; }
	public String getIcon_path() { return icon_path; }
	public void setIcon_path(String icon_path) { this.icon_path = icon_path; }
	public String getRef_ser() { return ref_ser; }
	public void setRef_ser(String ref_ser) { this.ref_ser = ref_ser; }
	public String getThumb_obj() { return thumb_obj; }
	public void setThumb_obj(String thumb_obj) { this.thumb_obj = thumb_obj; }
	public String getThumb_image_col() { return thumb_image_col; }
	public void setThumb_image_col(String thumb_image_col) { this.thumb_image_col = thumb_image_col; }
	public String getThumb_alt_col() { return thumb_alt_col; }
	public void setThumb_alt_col(String thumb_alt_col) { this.thumb_alt_col = thumb_alt_col; }
	public String getTable_name() { return table_name; }
	public void setTable_name(String table_name) { this.table_name = table_name; }
	public String getTrand_id_col() { return trand_id_col; }
	public void setTrand_id_col(String trand_id_col) { this.trand_id_col = trand_id_col; }
	public String getRef_ser_count() { return ref_ser_count; }
	public void setRef_ser_count(String ref_ser_count) { this.ref_ser_count = ref_ser_count; }
}
