// Stand-in for the ERP platform's validation results, keyed by validator.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateResultCollection {
	private final Map<String, ValidateResult> errors = new LinkedHashMap<>();

	public void addValidateError(String key, ValidateResult result) { errors.put(key, result); }
}
