/*
 * Runs text scripts one statement at a time: command names with their op codes, and named global
 * integers, come from INI tables into static arrays shared by every instance, while each instance
 * holds one loaded script and a read position. runScript loops over statements from readToken,
 * jumps with findLabel, ends on "return", "break" or end of text, starts a new instance for
 * "call", and hands statements to executeCommand, which reads arguments through the parameter
 * helpers and then sets variables, jumps, or pushes an event to MainCanvas.engine. The command and
 * variable tables must be loaded before scripts run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptRunner {
   /**
    * Parallel to commandNames: opCodes[i] is the number executeCommand switches on when a
    * statement's name equals commandNames[i]; both stay null until parseCommandTable runs.
    */
   public static int[] opCodes = null;
   public static String[] commandNames;
   /**
    * Per nesting level, the script name and the offset saved at a "call" or "break"; stackDepth
    * indexes both, and with eight slots the depth must stay below eight or the store throws
    * ArrayIndexOutOfBoundsException.
    */
   public static String[] scriptStack = new String[8];
   public static int[] returnPositions = new int[8];
   public static int stackDepth = 0;
   private static int commandCount = 0;
   private static int variableCount = 0;
   /**
    * The variable table is three parallel arrays searched linearly by exact name; when a name
    * appears twice, only the first entry is ever read or changed.
    */
   private static String[] variableNames = null;
   private static int[] variableValues = null;
   /**
    * Filled with the same values as variableValues whenever the table is parsed or restored;
    * setVariable and addVariable leave it as it was.
    */
   private static int[] variableInitialValues = null;
   private String fileName;
   private int fileLength;
   private StringBuffer fileContent = new StringBuffer("");
   /**
    * Offset into fileContent of the next character readToken looks at; findLabel, skipLine and
    * runScript all move it.
    */
   private int position;
   /**
    * Quote state shared by the parameter helpers and isSeparator; each helper clears it when it
    * starts scanning at '(' so separators inside a quoted string are not counted.
    */
   private boolean inQuotes;

   /**
    * Returns the parser's result, which is always true; failures only show up as exceptions, such
    * as a NumberFormatException when a command key is not a number.
    */
   public boolean loadCommands(String iniPath) {
      return !this.parseCommandTable(iniPath) ? false : true;
   }

   public boolean loadVariables(String iniPath) {
      return !this.parseVariableTable(iniPath) ? false : true;
   }

   /**
    * Each entry of the command section maps a numeric key to a command name: the key, parsed as an
    * int, becomes the op code and the value the name, so an entry 10=goto would make statements
    * named goto run case 10.
    */
   public boolean parseCommandTable(String cmdFile) {
      String section = "指令列表";
      IniFile cmdTable = new IniFile(cmdFile);
      // Both arrays are sized from the same count so they stay in step; a second load replaces the
      // previous tables.
      commandCount = cmdTable.countValues(section);
      opCodes = new int[commandCount];
      commandNames = new String[commandCount];

      for (int i = 0; i < commandCount; ++i) {
         opCodes[i] = Integer.parseInt(cmdTable.getKeyAt(section, i));
         commandNames[i] = cmdTable.getStringAt(section, i);
      }

      return true;
   }

   /**
    * Keys must be the names exactly as the argument helpers return them, with the leading '$' that
    * getDollarParam and getIntParam keep; values are the starting integers.
    */
   public boolean parseVariableTable(String varFile) {
      String section = "全局变量列表";
      IniFile varTable = new IniFile(varFile);
      variableCount = varTable.countValues("全局变量列表");
      variableNames = new String[variableCount];
      variableValues = new int[variableCount];
      variableInitialValues = new int[variableCount];

      for (int i = 0; i < variableCount; ++i) {
         variableNames[i] = varTable.getKeyAt(section, i);
         variableInitialValues[i] = variableValues[i] = varTable.getIntAt(section, i);
      }

      return true;
   }

   /**
    * Returns the current value of the named variable, or -1 after printing a message when the name
    * is not in the table; since -1 is also a legal value, the result alone does not tell the two
    * apart.
    */
   public int getVariable(String name) {
      for (int i = 0; i < variableCount; ++i) {
         if (name.equals(variableNames[i])) {
            return variableValues[i];
         }
      }

      String msg = new StringBuffer("Variable ").append(name).append(" not define!").toString();
      System.out.println(msg);
      return -1;
   }

   /**
    * Returns 1 once the first matching entry is overwritten, or -1 with a printed message when
    * none matches; the table never grows, so names must already be in the variable file.
    */
   public int setVariable(String name, int value) {
      for (int i = 0; i < variableCount; ++i) {
         if (name.equals(variableNames[i])) {
            variableValues[i] = value;
            return 1;
         }
      }

      String msg = new StringBuffer("Variable ").append(name).append(" not define!").toString();
      System.out.println(msg);
      return -1;
   }

   /**
    * Adds delta to the first matching entry and returns 1; an unknown name returns -1 without any
    * message, unlike getVariable and setVariable.
    */
   public int addVariable(String name, int delta) {
      for (int i = 0; i < variableCount; ++i) {
         if (name.equals(variableNames[i])) {
            variableValues[i] += delta;
            return 1;
         }
      }

      return -1;
   }

   /**
    * Reads the script resource from under "/gps/" into fileContent as UTF-16 text. On any read
    * error the content becomes the single character "0", and the method returns false.
    */
   public boolean loadScript(String scriptFile) {
      this.fileName = scriptFile;
      // Clearing first means a failed load leaves only the marker written in the catch block,
      // never text from the previous script.
      this.fileContent.delete(0, this.fileContent.length());
      // With a null name nothing is read and the method returns true with empty content.
      if (this.fileName != null) {
         String path = new StringBuffer("/gps/").append(scriptFile).toString();
         // The stream is read once only to count its bytes, because readFully needs a buffer of
         // the exact size; the resource is then opened a second time to read it.
         int size = this.countResourceBytes(path);
         InputStream is = null;
         DataInputStream dis = null;

         try {
            is = this.getClass().getResourceAsStream(new StringBuffer("/gps/").append(scriptFile).toString());
            dis = new DataInputStream(is);
            byte[] buffer = new byte[size];
            dis.readFully(buffer);
            this.fileContent.append(ArrayUtil.decodeUtf16(buffer));
            // fileLength counts decoded characters, not bytes, and bounds every later scan of
            // fileContent.
            this.fileLength = this.fileContent.length();
         } catch (Exception ex) {
            System.out.println(ex);
            this.fileLength = 1;
            this.fileContent.append(0);
            return false;
         } finally {
            try {
               if (dis != null) {
                  dis.close();
               }

               if (is != null) {
                  is.close();
               }
            } catch (Exception ignored) {}
         }
      }

      return true;
   }

   // Skips "//" comments and returns the next statement starting with a letter.
   public String readToken(int startPos) {
      // A start of -1 means continue from the current position.
      if (startPos == -1) {
         startPos = this.position;
      }

      StringBuffer token = new StringBuffer("");

      int i;
      // Characters that are neither a letter nor the start of "//" are passed over, so blank
      // lines, spaces and the ';' left by the previous statement are skipped.
      for (i = startPos; i < this.fileLength; ++i) {
         char ch = this.fileContent.charAt(i);
         // skipLine returns the distance to just past the newline; subtracting one lets the loop's
         // ++i land there, e.g. "//" at 10 with '\n' at 15 gives 6, i becomes 15, then 16.
         if (this.fileContent.charAt(i) == 47 && this.fileContent.charAt(i + 1) == 47) {
            i += this.skipLine(i) - 1;
         } else if (ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90) {
            // A statement runs from its first letter up to ';', a tab or a carriage return and
            // keeps everything in between, spaces and brackets included, e.g. goto("a"); gives
            // goto("a").
            for (int j = i; j < this.fileLength; ++j) {
               char tch = this.fileContent.charAt(j);
               // At ';' or a tab the position stays on that character and the next call skips it
               // as a non-letter; after a carriage return the position moves past it.
               if (tch == 59 || tch == 9) {
                  this.position = j;
                  return token.toString();
               }

               if (tch == 13) {
                  this.position = j + 1;
                  return token.toString();
               }

               token.append(tch);
            }

            // Reaching the end of the text leaves the position on the last character, which
            // findLabel tests for; when no statement was found at all the token is empty, which
            // runScript treats as the end.
            this.position = this.fileLength - 1;
            return token.toString();
         }
      }

      this.position = this.fileLength - 1;
      return token.toString();
   }

   /**
    * Rescans the whole script from offset 0 for the statement "name:" and returns the offset just
    * after it, where execution continues; the first matching label wins.
    */
   public int findLabel(String labelName) {
      int start = this.position;
      this.position = 0;

      String token;
      do {
         token = this.readToken(-1);
         // A label is a statement ending in ':', so like any statement its name must start with a
         // letter.
         if (token.length() > 0 && token.charAt(token.length() - 1) == 58 && token.substring(0, token.length() - 1).equals(labelName)) {
            return this.position;
         }
      } while (this.position < this.fileLength - 1);

      String msg = new StringBuffer("Prompt ").append(labelName).append(" in file ").append(this.fileName).append(" is not found!").toString();
      System.out.println(msg);
      // When the label is missing the old position is restored and 0 returned, so the script
      // carries on after the jump statement.
      this.position = start;
      return 0;
   }

   /**
    * Looks up the statement's leading name in the command table and runs the case for its op code;
    * it returns true for any known name, even when the op code has no case, and false for an
    * unknown name.
    */
   public boolean executeCommand(String cmd) {
      char operator = '\uffff';
      String trimmed = this.getCommandName(cmd);
      if (cmd != null && trimmed != null) {
         for (int i = 0; i < commandCount; ++i) {
            if (trimmed.equals(commandNames[i])) {
               String label;
               int val;
               // Unused int arguments are passed as -1 and unused strings as null. Argument
               // indexes follow their order in the statement, so a case may take its string from
               // an earlier argument than its ints, as 31 does with string 0 and ints 1 and 2.
               switch(opCodes[i]) {
               case 10:
                  label = this.getStringParam(cmd, 0);
                  this.findLabel(label);
                  break;
               // Conditional jump: ints 0 and 1 are compared using the first separator as the
               // operator, and the jump goes to string 2. In if($hp<10,"low") the separators '<'
               // and ',' make $hp argument 0, 10 argument 1 and "low" argument 2; ',' or '=' tests
               // equality, and a missing operator (char 0) matches no case, so nothing jumps.
               case 11:
                  int val1 = this.getIntParam(cmd, 0);
                  val = this.getIntParam(cmd, 1);
                  operator = this.getOperator(cmd, 0);
                  label = this.getStringParam(cmd, 2);
                  switch(operator) {
                  case '!':
                     if (val1 != val) {
                        this.findLabel(label);
                     }
                     break;
                  case ',':
                  case '=':
                     if (val1 == val) {
                        this.findLabel(label);
                     }
                     break;
                  case '<':
                     if (val1 < val) {
                        this.findLabel(label);
                     }
                     break;
                  case '>':
                     if (val1 > val) {
                        this.findLabel(label);
                     }
                  }
                  break;
               // Sets the variable named by the '$' argument 0 to int argument 1, which may itself
               // be a literal or another '$' variable.
               case 15:
                  this.setVariable(this.getDollarParam(cmd, 0), this.getIntParam(cmd, 1));
                  break;
               case 16:
                  this.addVariable(this.getDollarParam(cmd, 0), this.getIntParam(cmd, 1));
                  break;
               case 17:
                  // Stores NumberUtil.randomInt(101, 1) modulo int argument 1; a zero argument
                  // makes the % throw ArithmeticException.
                  this.setVariable(this.getDollarParam(cmd, 0), NumberUtil.randomInt(101, 1) % this.getIntParam(cmd, 1));
                  break;
               case 20:
                  // From here on each case only hands an event code and its arguments to
                  // MainCanvas.engine.push; control then returns to runScript, which goes on with
                  // the next statement.
                  MainCanvas.engine.push((byte)7, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 30:
                  MainCanvas.engine.push((byte)10, -1, -1, -1, this.getStringParam(cmd, 0), this.getStringParam(cmd, 1), (String)null);
                  break;
               case 31:
                  MainCanvas.engine.push((byte)11, this.getIntParam(cmd, 1), this.getIntParam(cmd, 2), -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 32:
                  MainCanvas.engine.push((byte)12, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), this.getIntParam(cmd, 3), this.getStringParam(cmd, 2), this.getStringParam(cmd, 4), (String)null);
                  break;
               case 33:
                  MainCanvas.engine.push((byte)13, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), -1, (String)null, (String)null, (String)null);
                  break;
               case 40:
                  MainCanvas.engine.push((byte)21, -1, -1, -1, this.getStringParam(cmd, 0), this.getStringParam(cmd, 1), (String)null);
                  break;
               case 41:
                  MainCanvas.engine.push((byte)22, this.getIntParam(cmd, 1), this.getIntParam(cmd, 2), this.getIntParam(cmd, 3), this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 50:
                  MainCanvas.engine.push((byte)30, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), -1, (String)null, (String)null, (String)null);
                  break;
               case 51:
                  MainCanvas.engine.push((byte)23, -1, -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 60:
                  MainCanvas.engine.push((byte)40, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), 0, (String)null, (String)null, (String)null);
                  break;
               case 61:
                  MainCanvas.engine.push((byte)41, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 62:
                  MainCanvas.engine.push((byte)42, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), -1, (String)null, (String)null, (String)null);
                  break;
               case 63:
                  MainCanvas.engine.push((byte)43, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 70:
                  MainCanvas.engine.push((byte)50, this.getIntParam(cmd, 1), this.getIntParam(cmd, 2), -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 71:
                  MainCanvas.engine.push((byte)55, this.getIntParam(cmd, 1), this.getIntParam(cmd, 2), -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 72:
                  MainCanvas.engine.push((byte)56, this.getIntParam(cmd, 1), -1, -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 73:
                  MainCanvas.engine.push((byte)51, this.getIntParam(cmd, 2), this.getIntParam(cmd, 3), -1, this.getStringParam(cmd, 0), this.getStringParam(cmd, 1), (String)null);
                  break;
               case 74:
                  MainCanvas.engine.push((byte)52, -1, -1, -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 75:
                  MainCanvas.engine.push((byte)53, this.getIntParam(cmd, 1), -1, -1, this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 76:
                  MainCanvas.engine.push((byte)54, -1, -1, -1, this.getStringParam(cmd, 0), this.getStringParam(cmd, 1), (String)null);
                  break;
               case 77:
                  MainCanvas.engine.push((byte)57, this.getIntParam(cmd, 1), this.getIntParam(cmd, 2), this.getIntParam(cmd, 3), this.getStringParam(cmd, 0), (String)null, (String)null);
                  break;
               case 80:
                  MainCanvas.engine.push((byte)60, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 81:
                  MainCanvas.engine.push((byte)62, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), -1, (String)null, (String)null, (String)null);
                  break;
               case 82:
                  MainCanvas.engine.push((byte)63, this.getIntParam(cmd, 0), this.getIntParam(cmd, 1), -1, (String)null, (String)null, (String)null);
                  break;
               case 83:
                  MainCanvas.engine.push((byte)64, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 84:
                  MainCanvas.engine.push((byte)61, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 85:
                  MainCanvas.engine.push((byte)65, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 86:
                  MainCanvas.engine.push((byte)66, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
                  break;
               case 90:
                  MainCanvas.engine.push((byte)70, this.getIntParam(cmd, 0), -1, -1, (String)null, (String)null, (String)null);
               }

               return true;
            }
         }

         // runScript ignores this false result and moves on to the next statement.
         String msg = new StringBuffer("Command ").append(trimmed).append(" is not define!").toString();
         System.out.println(msg);
         return false;
      } else {
         return false;
      }
   }

   // Returns 0 when the script returns, 1 when it cannot be loaded, 2 on "break".
   public byte runScript(String scriptFile, String labelName, int callPos) {
      // The name is recorded at the current depth before loading, so the stack names the script
      // even when the load fails.
      scriptStack[stackDepth] = scriptFile;
      if (!this.loadScript(scriptFile)) {
         // A called script that cannot be loaded gives its level back, as a return does.
         if (stackDepth > 0) {
            --stackDepth;
         }
         return 1;
      } else {
         // callPos is the offset to start from; a label, when given, replaces it with the offset
         // just after that label.
         this.position = callPos;
         // The test compares references, so only the "" literal skips the search; another empty
         // string searches for a label no statement can match, prints a message and keeps callPos.
         if (labelName != "") {
            this.findLabel(labelName);
         }

         while(true) {
            String cmd = this.readToken(-1);
            String trimmed = this.getCommandName(cmd);
            // An empty token is the end of the file, which ends the script like "return".
            if (cmd.length() == 0 || cmd.charAt(cmd.length() - 1) != ':') {
               // Statements ending in ':' are labels and do nothing here. "break" saves the resume
               // offset at the current depth, pushes event 1 with it, and returns 2 without
               // popping the depth, so every enclosing runner also returns 2 and the saved stack
               // stays as it is.
               if (cmd.equals("break")) {
                  returnPositions[stackDepth] = this.position;
                  MainCanvas.engine.push((byte)1, this.position, 0, 0, (String)null, (String)null, (String)null);
                  return 2;
               }

               if (cmd.equals("return") || cmd.length() == 0) {
                  break;
               }

               // "call" saves this script's resume offset, goes one level deeper and runs the
               // named script from offset 0 in a new runner, since a runner holds one loaded text
               // while the static tables and stackDepth are shared. After it returns 0 or 1, the
               // same statement still goes on to executeCommand below.
               if (trimmed.equals("call")) {
                  returnPositions[stackDepth] = this.position;
                  ++stackDepth;
                  ScriptRunner scriptRunner = new ScriptRunner();
                  byte status = scriptRunner.runScript(this.getStringParam(cmd, 0), "", 0);
                  scriptRunner = null;
                  if (status == 2) {
                     return 2;
                  }
               }

               this.executeCommand(cmd);
            }
         }

         // Popping one level undoes the increment made by the caller's "call"; at depth 0 there is
         // nothing to undo.
         if (stackDepth > 0) {
            --stackDepth;
         }

         return 0;
      }
   }

   /**
    * Returns the text between the quotes of the argument at paramIndex, counting arguments by
    * separators outside quotes after '('. For say("a,b","c") index 1 gives c, since the ',' inside
    * the first string is not counted. A quote cannot be escaped; a missing argument returns ""
    * with a message, and an unclosed string returns what was read.
    */
   private String getStringParam(String cmd, int paramIndex) {
      StringBuffer param = new StringBuffer("");

      for (int i = 0; i < cmd.length(); ++i) {
         if (cmd.charAt(i) == '(') {
            int paramCount = 0;
            this.inQuotes = false;

            for (int pos = i; pos < cmd.length(); ++pos) {
               char tch = cmd.charAt(pos);
               if (tch == '"') {
                  this.inQuotes = !this.inQuotes;
               }

               if (this.isSeparator(tch)) {
                  ++paramCount;
               }

               if (paramCount == paramIndex && tch == '"') {
                  for (int j = pos + 1; j < cmd.length(); ++j) {
                     char ch = cmd.charAt(j);
                     if (ch == '"') {
                        return param.toString();
                     }

                     param.append(ch);
                  }

                  String msg = new StringBuffer("Command ").append(cmd).append("'s Param ").append(paramIndex).append(" not found!").toString();
                  System.out.println(msg);
                  return param.toString();
               }
            }
         }
      }

      String msg = new StringBuffer("Command ").append(cmd).append("'s Param ").append(paramIndex).append(" not found!").toString();
      System.out.println(msg);
      return param.toString();
   }

   /**
    * Returns the statement's leading name, stopping at '(', a space, a tab, a carriage return or
    * ';'; call("x") gives call, and a bare return gives the whole statement.
    */
   private String getCommandName(String line) {
      StringBuffer name = new StringBuffer("");

      for (int i = 0; i < line.length(); ++i) {
         char ch = line.charAt(i);
         if (ch == '(' || ch == ' ' || ch == 9 || ch == 13 || ch == 59) {
            break;
         }

         name.append(ch);
      }

      return name.toString();
   }

   // Reads a numeric literal or a "$variable" parameter.
   private int getIntParam(String cmd, int paramIndex) {
      // A literal keeps digits and '-', so -12 parses to -12; a variable name keeps its '$' and
      // ends at a space, ')' or separator. Every failure path returns -1, the same value a literal
      // -1 gives.
      StringBuffer paramText = new StringBuffer("");

      for (int i = 0; i < cmd.length(); ++i) {
         if (cmd.charAt(i) == '(') {
            int paramCount = 0;
            this.inQuotes = false;

            for (int pos = i; pos < cmd.length(); ++pos) {
               char ch = cmd.charAt(pos);
               if (ch == '"') {
                  this.inQuotes = !this.inQuotes;
               }

               if (this.isSeparator(ch)) {
                  ++paramCount;
               }

               if (paramCount == paramIndex && (ch >= '0' && ch <= '9' || ch == '-')) {
                  for (int j = pos; j < cmd.length(); ++j) {
                     char tch = cmd.charAt(j);
                     if ((tch < '0' || tch > '9') && tch != '-') {
                        return Integer.parseInt(paramText.toString());
                     }

                     paramText.append(tch);
                  }

                  System.out.println(new StringBuffer("Command ").append(cmd).append(" 's Param").append(paramIndex).append(" not found!").toString());
                  return -1;
               }

               if (paramCount == paramIndex && ch == '$') {
                  for (int j = pos; j < cmd.length(); ++j) {
                     char tch = cmd.charAt(j);
                     if (tch == ' ' || tch == ')' || this.isSeparator(tch)) {
                        return this.getVariable(paramText.toString());
                     }

                     paramText.append(tch);
                  }

                  System.out.println(new StringBuffer("Command ").append(cmd).append(" 's Param").append(paramIndex).append(" not found!").toString());
                  return -1;
               }
            }
         }
      }

      System.out.println(new StringBuffer("Command ").append(cmd).append(" 's Param").append(paramIndex).append(" not found!").toString());
      return -1;
   }

   /**
    * Separators are = , > < and !, and count only outside a quoted string; they both split
    * arguments and serve as the operator of a comparison.
    */
   private boolean isSeparator(char c) {
      return !this.inQuotes && (c == '=' || c == ',' || c == '>' || c == '<' || c == '!') ? true : false;
   }

   /**
    * Moves the position just past the next newline and returns how far that is from startPos; with
    * no newline left the position stops on the last character.
    */
   private int skipLine(int startPos) {
      if (startPos == -1) {
         startPos = this.position;
      }

      for (int i = startPos; i < this.fileLength; ++i) {
         if (this.fileContent.charAt(i) == '\n') {
            this.position = i + 1;
            return this.position - startPos;
         }
      }

      this.position = this.fileLength - 1;
      return this.position - startPos;
   }

   /**
    * Counts the resource's bytes by reading to the end one byte at a time; after an error it
    * returns the count reached so far, 0 when the first read fails.
    */
   private int countResourceBytes(String resourcePath) {
      InputStream is = null;
      DataInputStream dis = null;
      int count = 0;

      try {
         is = this.getClass().getResourceAsStream(resourcePath);
         dis = new DataInputStream(is);

         while (dis.read() != -1) {
            ++count;
         }

         return count;
      } catch (Exception e) {
         System.out.println(e.toString());
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }

            if (is != null) {
               is.close();
            }
         } catch (Exception ignored) {
         }
      }

      return count;
   }

   /**
    * Returns the separator following argument paramIndex, that is the paramIndex-th separator
    * outside quotes counting from 0; with none it prints a message and returns char 0.
    */
   private char getOperator(String cmd, int paramIndex) {
      for (int i = 0; i < cmd.length(); ++i) {
         if (cmd.charAt(i) == '(') {
            int j = 0;
            this.inQuotes = false;

            for (int k = i; k < cmd.length(); ++k) {
               char ch = cmd.charAt(k);
               if (j == paramIndex && this.isSeparator(ch)) {
                  return ch;
               }

               if (ch == '"') {
                  this.inQuotes = !this.inQuotes;
               }

               if (this.isSeparator(ch)) {
                  ++j;
               }
            }
         }
      }

      System.out.println(new StringBuffer("Command ").append(cmd).append("'s Operation ").append(paramIndex).append(" not found!").toString());
      return 0;
   }

   /**
    * Returns the name of the '$' argument at paramIndex with its '$' kept, ending at a space, ')'
    * or separator, e.g. set($gold,5) gives $gold for index 0; this is the form setVariable and
    * addVariable look up.
    */
   public String getDollarParam(String cmd, int paramIndex) {
      StringBuffer param = new StringBuffer();

      for (int i = 0; i < cmd.length(); ++i) {
         if (cmd.charAt(i) == '(') {
            int paramCount = 0;
            this.inQuotes = false;

            for (int pos = i; pos < cmd.length(); ++pos) {
               char tch = cmd.charAt(pos);
               if (tch == '"') {
                  this.inQuotes = !this.inQuotes;
               }

               if (this.isSeparator(tch)) {
                  ++paramCount;
               }

               if (paramCount == paramIndex && tch == '$') {
                  for (int j = pos; j < cmd.length(); ++j) {
                     char ch = cmd.charAt(j);
                     if (ch == ' ' || ch == ')' || this.isSeparator(ch)) {
                        return param.toString();
                     }

                     param.append(ch);
                  }

                  String msg = new StringBuffer("Command ").append(cmd).append("'s Param ").append(paramIndex).append(" not found!").toString();
                  System.out.println(msg);
                  return param.toString();
               }
            }
         }
      }

      String msg = new StringBuffer("Command ").append(cmd).append("'s Param ").append(paramIndex).append(" not found!").toString();
      System.out.println(msg);
      return param.toString();
   }

   /**
    * Writes every variable as a name=value line under the section parseVariableTable reads, with
    * CRLF line ends and a closing comment line, then encodes the text as UTF-16, passes it through
    * RecordStoreUtil.encodeRecord and saves it as var.ini in the saverecord store, where
    * restoreVariables loads it.
    */
   public void saveVariables() {
      StringBuffer content = new StringBuffer("");
      content.append("[全局变量列表]").append('\r').append('\n');

      for (int i = 0; i < variableCount; ++i) {
         content.append(variableNames[i]).append("=").append(variableValues[i]).append('\r').append('\n');
      }

      content.append("//结束");
      RecordStoreUtil.saveRecord("saverecord", "var.ini", RecordStoreUtil.encodeRecord("var.ini", ArrayUtil.encodeUtf16(content.toString())));
   }

   /**
    * Rebuilds the variable table from the saved record, replacing names, values and count
    * together, and makes the saved values the new initial values too; the command table is left
    * unchanged.
    */
   public void restoreVariables() {
      String sectionName = "全局变量列表";
      IniFile iniFile = new IniFile();
      iniFile.loadRecord("saverecord", "var.ini");
      variableCount = iniFile.countValues("全局变量列表");
      variableNames = new String[variableCount];
      variableValues = new int[variableCount];
      variableInitialValues = new int[variableCount];

      for (int i = 0; i < variableCount; ++i) {
         variableNames[i] = iniFile.getKeyAt(sectionName, i);
         variableInitialValues[i] = variableValues[i] = iniFile.getIntAt(sectionName, i);
      }

      iniFile = null;
   }
}
