/*
 * Keeps a canvas's commands in step with a primary item, a secondary item and a command menu,
 * using the canvas, menu and command fields inherited from CommandBar. Each change to the primary
 * command or the menu removes the old commands from the canvas and adds the new set, with the
 * primary command added before the menu commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuCommandBinder extends CommandBar
{
  public final void setMenu(GameCommand menuInstance)
  {
    // Anything but a CommandMenu, null included, throws before the canvas is touched.
    if (!(menuInstance instanceof CommandMenu)) {
      throw new IllegalArgumentException("menuInstance is not instanceof Menu");
    }
    this.canvas.removeCommand(this.primaryCommand);
    if (this.menu != null) {
      int i = 0;
      while (i < this.menu.size()) {
        Command tmp = this.menu.getCommand(i);
        this.canvas.removeCommand(tmp);
        ++i;
      }
    }
    this.menu = ((CommandMenu)menuInstance);
    this.canvas.addCommand(this.primaryCommand);
    int i = 0;
    while (i < this.menu.size()) {
      Command tmp = this.menu.getCommand(i);
      this.canvas.addCommand(tmp);
      ++i;
    }
  }

  public final void setPrimaryItem(GameCommand item) {
    this.canvas.removeCommand(this.primaryCommand);
    if (this.menu != null) {
      int i = 0;
      while (i < this.menu.size()) {
        Command tmp = this.menu.getCommand(i);
        this.canvas.removeCommand(tmp);
        ++i;
      }
    }

    this.primaryItem = item;
    if (this.primaryItem != null) {
      // A new Command is built on each call, so the command removed above is never re-added.
      this.primaryCommand = new Command(this.primaryItem.getLabel(), Command.OK, 1);
    }
    else {
      this.primaryCommand = CommandBar.DEFAULT_COMMAND;
    }
    this.canvas.addCommand(this.primaryCommand);
    if (this.menu != null) {
      int i = 0;
      while (i < this.menu.size()) {
        Command tmp = this.menu.getCommand(i);
        this.canvas.addCommand(tmp);
        ++i;
      }
    }
  }

  public final void setSecondaryItem(GameCommand item) {
    this.canvas.removeCommand(this.secondaryCommand);
    this.secondaryItem = item;
    if (this.secondaryItem != null) {
      // The secondary is a BACK command; clearing it only removes it from the canvas, with nothing
      // put in its place.
      this.secondaryCommand = new Command(this.secondaryItem.getLabel(), Command.BACK, 1);

      this.canvas.addCommand(this.secondaryCommand);
    } else {
      this.secondaryCommand = null;
    }
  }

  public MenuCommandBinder(MenuCanvas useDisplay)
  {
    super(useDisplay);
  }
}
