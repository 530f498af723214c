/*
 * Loads the skill list from roleskill.ini into a static array, taking the count from AMOUNT/TOTAL
 * and one skill from each section named 1 to TOTAL. load must run before any getter. getSkill
 * takes the 1-based id, and getSkillAt takes the 0-based array index.
 */
package unnamed;

public class SkillTable {
  private static SkillData[] skills;

  public static void load() {
    IniFile ini = new IniFile(); // custom class to read ini files
    ini.loadResource("roleskill.ini"); // load skills in table
    int total = ini.getInt("AMOUNT", "TOTAL");
    skills = new SkillData[total];

    for (int i = 0; i < total; i++) {
      SkillData data = new SkillData();

      String section = String.valueOf(i + 1);
      data.id = i + 1;
      data.name = ini.getString(section, "name");
      // The imglength key fills range and the picindex key fills exp.
      data.range = ini.getInt(section, "imglength");
      data.exp = ini.getInt(section, "picindex");
      data.power = ini.getInt(section, "power");
      data.cost = ini.getInt(section, "reducemp");
      data.requiredLevel = ini.getInt(section, "level");

      skills[i] = data;
    }
  }

  public static void unload() {
    skills = null;
  }
  
  public static SkillData getSkill(int id){
      return skills[id - 1];
  }

  public static int getSkillCount() {
    return skills.length;
  }

  public static SkillData getSkillAt(int index) {
    return skills[index];
  }
}
