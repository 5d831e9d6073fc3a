/*
 * Holds a named list of macros; the name starts empty and the list stays null until setMacroList
 * is called.
 */
package it.smart.macro;

import java.util.List;

public class MacroConfiguration {

	private List<IMacro> MacroList;
	  
	private String Name = "";

	public List<IMacro> getMacroList() {
		return MacroList;
	}

	public void setMacroList(List<IMacro> MacroList) {
		this.MacroList = MacroList;
	}

	public String getName() {
		return this.Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	
	
}
