// Stand-in for the ERP platform's form data model.
package kd.bos.entity.datamodel;

public interface IDataModel {
	Object getValue(String key);
}
