// Stand-in for the ERP platform's database route; every route reaches the one embedded H2 database.
package kd.bos.db;

public class DBRoute {
	public static DBRoute of(String name) {
		return new DBRoute();
	}
}
