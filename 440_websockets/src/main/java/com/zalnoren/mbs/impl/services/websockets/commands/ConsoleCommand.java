/*
 * Answers the websockets console commands by reading the WebSocketsServerInfo service and printing
 * one line per application, websocket or standalone server. executeCommand matches the command
 * against each long name and its alias in COMMANDS; the sockets and removed commands need an
 * application alias as their first parameter and share print for output.
 */
package com.zalnoren.mbs.impl.services.websockets.commands;

import com.zalnoren.mbs.services.websockets.info.StandaloneServerInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketApplicationInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketInfo;
import com.zalnoren.mbs.services.websockets.info.WebSocketsServerInfo;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The websockets console commands: the registered applications, their open and last removed
 * websockets, and the standalone servers, read from the WebSocketsServerInfo service.
 */
public class ConsoleCommand implements PluggableCommands {

	/**
	 * Each entry gives the long name first, then the alias; executeCommand compares against both
	 * literally, so a renamed entry must also change there.
	 */
	private static final CommandInfo[] COMMANDS = {
		new CommandInfo(new String[] { "apps", "a" }, "Lists the websocket applications", new String[0]),
		new CommandInfo(new String[] { "sockets", "s" }, "Lists the open websockets of an application",
				new String[] { "<alias>" }),
		new CommandInfo(new String[] { "removed", "r" }, "Lists the last removed websockets of an application",
				new String[] { "<alias>" }),
		new CommandInfo(new String[] { "servers", "sv" }, "Lists the standalone servers", new String[0]),
	};

	private final String groupName;
	private final String groupHelpMessage;
	private final WebSocketsServerInfo info;

	/**
	 * The bundle context is not kept; all data comes from info at the time each command runs.
	 */
	public ConsoleCommand(final BundleContext context, final String groupName, final String groupHelpMessage,
			final WebSocketsServerInfo info) {
		this.groupName = groupName;
		this.groupHelpMessage = groupHelpMessage;
		this.info = info;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupHelpMessage() {
		return groupHelpMessage;
	}

	public CommandInfo[] getCommandsInfo() {
		return COMMANDS;
	}

	public void executeCommand(final String command, final String[] params, final PrintStream out) {
		if ("apps".equals(command) || "a".equals(command)) {
			// Printed once before the list, even when no application is registered.
			out.println("Max connections: " + info.getMaxConnectionFromConfiguration());
			for (final WebSocketApplicationInfo app : info.getApplicationsInfo()) {
				out.println(app.getAlias() + "  name=" + app.getName() + "  subprotocol=" + app.getDefaultSubProtocol()
						+ "  open=" + app.getWebSocketsCount() + "  removed=" + app.getRemovedWebSocketsCount());
			}
		} else if ("sockets".equals(command) || "s".equals(command)) {
			// A missing alias prints a notice and returns without querying the service.
			if (params == null || params.length < 1) {
				out.println("Missing the application alias");
				return;
			}
			print(info.getAllActiveWebSocketsInfos(params[0]), out);
		} else if ("removed".equals(command) || "r".equals(command)) {
			if (params == null || params.length < 1) {
				out.println("Missing the application alias");
				return;
			}
			print(info.getLastRemovedWebSocketInfos(params[0]), out);
		} else if ("servers".equals(command) || "sv".equals(command)) {
			for (final StandaloneServerInfo s : info.getAllStandaloneServerInfos()) {
				out.println(s.getPid() + "  " + s.getServerHost() + ':' + s.getServerPort() + "  active=" + s.isActive()
						+ "  secure=" + s.isSecure());
			}
		} else {
			// Any name not listed in COMMANDS, null included, ends here and prints it back.
			out.println("Unknown command: " + command);
		}
	}

	/**
	 * A null list is read as an alias that names no application, while an empty list prints
	 * nothing at all.
	 */
	private static void print(final List<WebSocketInfo> sockets, final PrintStream out) {
		if (sockets == null) {
			out.println("No such application");
			return;
		}
		for (final WebSocketInfo ws : sockets) {
			// The application uri and the individual uri are joined with no separator, e.g.
			// "/chat" and "/1" print as "/chat/1".
			out.println(ws.getWebSocketId().getId() + "  " + ws.getApplicationUri() + ws.getIndividualUri()
					+ "  session=" + ws.getSessionId() + "  subprotocol=" + ws.getSubProtocol());
		}
	}
}
