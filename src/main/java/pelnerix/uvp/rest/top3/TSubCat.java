package pelnerix.uvp.rest.top3;

import java.util.Objects;

/**
 * Sub category of the top 3: licence category, sex and field. Compares by value, as a map key.
 */
public class TSubCat {

	private final String categorie;
	private final Sex sex;
	private final Field field;

	public TSubCat(String categorie, Sex sex, Field field) {
		this.categorie = categorie;
		this.sex = sex;
		this.field = field;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TSubCat)) return false;
		TSubCat other = (TSubCat) obj;
		return Objects.equals(categorie, other.categorie) && sex == other.sex && field == other.field;
	}

	@Override
	public int hashCode() {
		return Objects.hash(categorie, sex, field);
	}

	@Override
	public String toString() {
		return categorie + " " + sex + " " + field;
	}
}
