package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Very simple extension to Command that can compare commands
 * by type and label.
 */

public class GameCommand extends Command {

	public static String actionName ="GameAction";

	public static int defaultPriority=1;

	/**
	 * Create a GameCommand. The id argument is ignored.
	 */
	public GameCommand(String label, int commandType, int priority, int id) { 
		// id is not stored, so commands built with different ids still compare equal.
		super(label, commandType, priority);
	}

	/**
	 * Create a GameCommand with the given label, type and priority.
	 */
	public GameCommand(String label, int commandType, int priority) {
		super(label, commandType, priority);
	}

	/**
	 * Compares this command with another one by testing the command
	 * type and the label.
	 */
	public final boolean isSameAs(Command other) {			
		if ( other == null ) {
			return false;
		}

		// Priority is ignored, so commands that differ only in priority match.
		return ( 
				other.getCommandType() == this.getCommandType() 
				&& 
				other.getLabel().equals(this.getLabel()) );
	}
	
	
	/**
	 * Same test, chosen at compile time when the argument is declared as GameCommand.
	 */
	public final boolean isSameAs(GameCommand other) {			
		if ( other == null ) {
			return false;
		}

		return ( 
				other.getCommandType() == this.getCommandType() 
				&& 
				other.getLabel().equals(this.getLabel()) );
	}
}
