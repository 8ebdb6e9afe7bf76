// Stand-in for the ERP platform's entry collection: the rows of one entry of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final String entryName;

	public DynamicObjectCollection(String entryName) {
		this.entryName = entryName;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(entryName);
		add(row);
		return row;
	}

	DynamicObjectCollection copy() {
		DynamicObjectCollection c = new DynamicObjectCollection(entryName);
		forEach(row -> c.add(row.copy()));
		return c;
	}
}
