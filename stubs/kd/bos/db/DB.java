// Stand-in for the ERP platform's SQL access: runs the code's SQL on an embedded H2 database whose bill
// tables follow the bills saved in the store, and copies updated columns back onto the stored bills.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DB {
	private static final Map<String, String> TABLES = Map.of("fr_glreim_paybill", "t_fr_glrpaybill", "fr_glreim_recbill", "t_fr_glrrecbill");
	private static Connection connection;

	private static synchronized Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:h2:mem:fi;DB_CLOSE_DELAY=-1");
			for (String table : TABLES.values()) {
				connection.createStatement().execute("create table if not exists " + table
						+ " (fid bigint primary key, fbillstatus varchar(10), fmodifierid bigint, fmodifytime timestamp)");
			}
		}
		return connection;
	}

	/**
	 * The route argument is ignored in this stub, and every call runs on the one embedded H2
	 * database, unlike the platform, where the route picks which database the SQL runs on.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			int count = ps.executeUpdate();
			copyBack();
			return count;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = execute(route, sql, params.get(i));
		}
		return counts;
	}

	/** Writes a saved bill's row into its table, for the entities that have one. */
	public static void track(DynamicObject bill) {
		String table = TABLES.get(bill.getDataEntityType().getName());
		if (table != null) {
			Object time = bill.get("modifytime");
			execute(null, "merge into " + table + " (fid, fbillstatus, fmodifierid, fmodifytime) key (fid) values (?, ?, ?, ?)",
					new Object[] {bill.getLong("id"), bill.getString("billstatus"), bill.getLong("modifier"),
							time instanceof Date ? new Timestamp(((Date) time).getTime()) : time});
		}
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i] instanceof Date && !(params[i] instanceof Timestamp)
					? new Timestamp(((Date) params[i]).getTime()) : params[i]);
		}
		return ps;
	}

	private static void copyBack() throws SQLException {
		for (Map.Entry<String, String> e : TABLES.entrySet()) {
			for (DynamicObject bill : BusinessDataServiceHelper.all(e.getKey())) {
				try (PreparedStatement ps = prepare("select fbillstatus, fmodifierid, fmodifytime from " + e.getValue()
						+ " where fid = ?", new Object[] {bill.getLong("id")}); ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						bill.set("billstatus", rs.getString(1));
						DynamicObject modifier = new DynamicObject("bos_user");
						modifier.set("id", rs.getLong(2));
						bill.set("modifier", modifier);
						bill.set("modifytime", rs.getTimestamp(3));
					}
				}
			}
		}
	}
}
