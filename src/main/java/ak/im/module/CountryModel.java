/*
 * Pairs a country name with its calling code, both fixed at construction; the pinyin spelling and
 * first letter stay null until a caller sets them for sorting and indexing.
 */
package ak.im.module;

/** A country in the calling-code picker, sorted by the pinyin of its name. */
public class CountryModel {
	private final String countryName;
	private final String countryNumber;
	private String countryNamePinYin;
	private String countryNameFirstLetter;

	public CountryModel(String countryName, String countryNumber) {
		this.countryName = countryName;
		this.countryNumber = countryNumber;
	}

	public String getCountryName() { return countryName; }
	public String getCountryNumber() { return countryNumber; }
	public String getCountryNamePinYin() { return countryNamePinYin; }
	public void setCountryNamePinYin(String pinYin) { this.countryNamePinYin = pinYin; }
	public String getCountryNameFirstLetter() { return countryNameFirstLetter; }
	public void setCountryNameFirstLetter(String letter) { this.countryNameFirstLetter = letter; }
}
