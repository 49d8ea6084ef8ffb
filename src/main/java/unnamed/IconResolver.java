/*
 * Builds menu canvases from MenuRegistry definitions and picks device and status icons from the
 * registry's image cache. createMenu looks up a menu group by key, titles a new MenuCanvas with
 * its description and fills it. fillMenu walks the bindings, expanding type-1 entries into one
 * line per named device and type-12 entries into an item with up to three images. Icon choice
 * depends on the device's combined class code, a platform flag set in the constructor, and the
 * device's trust and state.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconResolver
{
  /**
   * Set once from the microedition.platform property; it switches iconFor to its alternate class
   * table.
   */
  public boolean isNokia;

  private void fillList(MenuCanvas targetMenu)
  {
    BtDevice[] items = this.registry.getAllDevices();
    if ((items != null) && (items.length > 1)) {
      items = sortByRank(items);
    }

    int counter = 0;
    // The loop ends at the first null element, and unnamed devices are skipped without an entry.
    while ((items != null) && (counter < items.length) && (items[counter] != null)) {
      String itemName = items[counter].name;
      if ((itemName == null) || (itemName.equals(""))) {
        ++counter;
        continue;
      }
      // A leading ')' is stripped from the shown label only; the device keeps its stored name.
      if (itemName.startsWith(")"))
      {
        itemName = itemName.substring(1, itemName.length());
      }

      Image statusIcon = iconForState(items[counter].trusted, items[counter].state);
      // The last argument is 17 for trusted in state 0, 16 for trusted otherwise, 11 for untrusted
      // in state 0 and 15 for untrusted otherwise.
      targetMenu.addItemWithIcons(itemName, iconFor(items[counter]), null, statusIcon, items[counter].trusted ? items[counter].state == 0 ? 17 : 16 : items[counter].state == 0 ? 11 : 15);

      ++counter;
    }
  }

  public final Image iconFor(BtDevice device)
  {
    // Exact class codes map to fixed image keys; with the platform flag set, unmatched codes give
    // image 8 when isFlagSet holds and null otherwise.
    int classCode = DeviceClassUtils.getCombinedClass(device.deviceClass);
    if (isNokia) {
      switch (classCode) {
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 148:
        return this.registry.getImage("8");
      case 416:
        return this.registry.getImage("13");
      case 257:
        return this.registry.getImage("12");
      case 1984:
        return this.registry.getImage("11");
      case 67:
      case 68:
        return this.registry.getImage("14");
      case 69:
      case 70:
        return this.registry.getImage("10");
      case 64:
      case 65:
      case 66:
      case 76:
        return this.registry.getImage("9");
      }
      if (DeviceClassUtils.isFlagSet(classCode)) {
        return this.registry.getImage("8");
      }
      if (DeviceClassUtils.isFlagSet(classCode))
      {
        return this.registry.getImage("9");
      }
      return null;
    }

    // Example: code 68 gives key 10 here but key 14 under the platform flag; codes 148 and 76 are
    // listed only in the flagged table. Unmatched codes end at image 8 or image 9.
    switch (classCode) {
    case 128:
    case 129:
    case 130:
    case 131:
    case 132:
    case 133:
      return this.registry.getImage("8");
    case 416:
      return this.registry.getImage("13");
    case 257:
      return this.registry.getImage("12");
    case 1984:
      return this.registry.getImage("11");
    case 67:
      return this.registry.getImage("14");
    case 68:
    case 69:
    case 70:
      return this.registry.getImage("10");
    case 64:
    case 65:
    case 66:
      return this.registry.getImage("9");
    }
    if (DeviceClassUtils.isFlagSet(classCode)) {
      return this.registry.getImage("8");
    }
    return this.registry.getImage("9");
  }

  public final Image iconForState(boolean trusted, int state)
  {
    // Trusted devices use keys 4 to 7, two states per key from state 1 up, with key 4 for state 0
    // and any unknown state. Untrusted ones map states 0 to 3 directly to keys 0 to 3, and any
    // other state to key 0.
    if (trusted) {
      switch (state) {
      case 0:
        return this.registry.getImage("4");
      case 2:
      case 1:
        return this.registry.getImage("5");
      case 3:
      case 4:
        return this.registry.getImage("6");
      case 5:
      case 6:
        return this.registry.getImage("7");
      default:
        return this.registry.getImage("4");
      }
    }

    switch (state) {
    case 0:
      return this.registry.getImage("0");
    case 1:
      return this.registry.getImage("1");
    case 2:
      return this.registry.getImage("2");
    case 3:
      return this.registry.getImage("3");
    }
    return this.registry.getImage("0");
  }

  public IconResolver(DeviceRegistry registry)
  {
    this.registry = registry;
    isNokia = System.getProperty("microedition.platform").startsWith("Nokia6230");
  }

  public final MenuCanvas createMenu(String menuKey, boolean showIcons)
  {
    MenuRegistry provider = MenuRegistry.getInstance();
    MenuGroup menu = provider.getGroup(menuKey);
    // The result is discarded. fillMenu fetches the bindings again using the canvas title.
    provider.getBindings(menuKey);
    if (menu == null) return null;
    MenuCanvas canvas = new MenuCanvas(showIcons, menuKey);

    canvas.setTitle(menu.description);
    fillMenu(canvas);
    return canvas;
  }

  private void fillMenu(MenuCanvas targetMenu)
  {
    MenuRegistry provider = MenuRegistry.getInstance();

    targetMenu.clearItems();
    LineDef[] menuItems = provider.getBindings(targetMenu.title);
    int i = 0;
    // Entries of other types add nothing; a type-1 entry inserts the whole device list at that
    // point in the order.
    while (i < menuItems.length) {
      switch (menuItems[i].type) {
      case 1:
        fillList(targetMenu);
        break;
      case 12:
        // Always 12 in this branch, so every item built here gets type 12.
        int type = menuItems[i].type;
        Image img1 = null;
        Image img2 = null;
        Image statusIcon = null;
        String key = null;
        // Each of image slots 1 to 3 is optional; a null key leaves that image null.
        if ((key = menuItems[i].getImage(1)) != null) {
          img1 = this.registry.getImage(key);
        }
        if ((key = menuItems[i].getImage(2)) != null) {
          img2 = this.registry.getImage(key);
        }
        if ((key = menuItems[i].getImage(3)) != null) {
          statusIcon = this.registry.getImage(key);
        }
        String label = menuItems[i].caption;
        MenuItem item = new MenuItem(label, img1, img2, statusIcon, type);
        targetMenu.addItem(item);
        break;
      default:
        break;
      }

      ++i;
    }

    targetMenu.repaint();
  }

  /**
   * Same descending selection sort as in DeviceRegistry; it needs a non-null array, and fillList
   * only calls it with two or more items.
   */
  private static BtDevice[] sortByRank(BtDevice[] list)
  {
    int i = 0;
    while (i < list.length) {
      int maxIndex = i;
      int j = i + 1;
      while (j < list.length) {
        if (list[j].getScore() > list[maxIndex].getScore())
          maxIndex = j;
        ++j;
      }
      BtDevice tmp = list[maxIndex];
      list[maxIndex] = list[i];
      list[i] = tmp;
      ++i;
    }
    return list;
  }

  public DeviceRegistry registry;
}
