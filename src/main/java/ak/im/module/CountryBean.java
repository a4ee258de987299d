package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/** The country calling codes (assets/countrycode.json): [name, code] pairs per language. */
public class CountryBean {
	public List<List<String>> zh = new ArrayList<>();
	public List<List<String>> en = new ArrayList<>();
}
