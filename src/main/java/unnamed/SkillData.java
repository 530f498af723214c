/*
 * Plain mutable record for one skill; the menu reads its name, power and cost.
 */
package unnamed;

public class SkillData {

	public int id = 0;
	public String name = "";
	public int power = 0;
	public int cost = 0;
	public int exp = 0;
	public int range = 0;
	public int requiredLevel = 0;

}
