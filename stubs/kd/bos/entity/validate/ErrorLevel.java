// Stand-in for the ERP platform's error levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error
}
