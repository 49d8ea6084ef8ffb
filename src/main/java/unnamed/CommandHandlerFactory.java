package unnamed;

/**
 * Picks the command bar implementation for the current platform.
 */
public final class CommandHandlerFactory {

	public static CommandBar create(MenuCanvas canvas) {

		// The property is assumed non-null; a null value throws here.
		boolean isNokia6230 = System.getProperty("microedition.platform").startsWith("Nokia6230");
		System.getProperty("microedition.platform").startsWith("SonyEricsson P9");
		boolean isJ2me = System.getProperty("microedition.platform").startsWith("j2me");

		// Only platforms starting with "j2me" get ListCommandHandler; Nokia 6230 and all others
		// use MenuCommandBinder.
		return (isNokia6230)
			//Nokia 6230
			?new MenuCommandBinder(canvas)
			//j2me
			:(isJ2me)
			?new ListCommandHandler(canvas)
		 	//other
		 	:new MenuCommandBinder(canvas);
	}
}
