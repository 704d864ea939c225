// A stand-in for a Minecraft server: it plays the server, its world and its players, read from stdin as the README says,
// while Bukkit's own plugin manager, command map and scheduler load and run the plugin jar.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.scaffold.MethodGraph;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Byte Buddy subclasses of Bukkit's Server, World, Player and PlayerInventory pass abstract calls
 * to same-named methods here, while main turns stdin lines into joins, ticks, commands or interact
 * events.
 */
public class StandInServer
{
	static PluginManager pluginManager;
	static final CraftScheduler scheduler = new CraftScheduler();
	static final Map<String, Player> players = new LinkedHashMap<String, Player>();
	static World world;

	public static void main(String[] args) throws Exception
	{
		Server server = as(Server.class, new StandInServer());
		Bukkit.setServer(server);
		world = as(World.class, new StandInWorld());
		SimpleCommandMap commandMap = new SimpleCommandMap(server);
		pluginManager = new SimplePluginManager(server, commandMap);
		pluginManager.registerInterface(JavaPluginLoader.class);
		Plugin plugin = pluginManager.loadPlugin(new File(args[0]));
		pluginManager.enablePlugin(plugin);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int tick = 0;
		for(String line; (line = in.readLine()) != null;)
		{
			System.out.println("> " + line);
			String[] words = line.trim().split(" ", 2);
			if(words[0].equals("join"))
			{
				String[] who = words[1].split(" ");
				StandInPlayer standIn = new StandInPlayer(who[0], who.length > 1 ? who[1] : null);
				standIn.self = as(Player.class, standIn);
				standIn.inventory = as(PlayerInventory.class, standIn);
				players.put(who[0], standIn.self);
				pluginManager.callEvent(new PlayerJoinEvent(standIn.self, null));
			}
			else if(words[0].equals("tick"))
			{
				for(int n = Integer.parseInt(words[1]); n > 0; n--) scheduler.mainThreadHeartbeat(tick++);
			}
			else if(words[1].startsWith("/"))
			{
				commandMap.dispatch(players.get(words[0]), words[1].substring(1));
			}
			else
			{
				Player player = players.get(words[0]);
				pluginManager.callEvent(new PlayerInteractEvent(player, Action.valueOf(words[1]), player.getItemInHand(), null, null));
			}
		}
		plugin.getPluginLoader().disablePlugin(plugin);
	}

	// Gives an object of the Bukkit interface whose abstract methods call the stand-in's public method of the same name and parameters
	static <T> T as(Class<T> type, final Object standIn) throws Exception
	{
		return new ByteBuddy().with(MethodGraph.Compiler.Default.forJVMHierarchy()).subclass(type)
			.method(ElementMatchers.isAbstract())
			.intercept(InvocationHandlerAdapter.of((proxy, method, args) -> standIn.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(standIn, args)))
			.make().load(StandInServer.class.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
	}

	public String getName()
	{
		return "StandInServer";
	}

	public String getVersion()
	{
		return "1.8.8";
	}

	public String getBukkitVersion()
	{
		return "1.8.8-R0.1-SNAPSHOT";
	}

	public Logger getLogger()
	{
		return Logger.getLogger("Minecraft");
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public CraftScheduler getScheduler()
	{
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers()
	{
		return players.values();
	}

	public static class StandInWorld
	{
		public String getName()
		{
			return "world";
		}
	}

	// A player and its inventory, whose one slot is the hand
	public static class StandInPlayer
	{
		final String name;
		final String permission;
		final Location location = new Location(world, 100 * players.size(), 64, 0);
		final Map<String, List<MetadataValue>> metadata = new HashMap<String, List<MetadataValue>>();
		ItemStack hand;
		Player self;
		PlayerInventory inventory;

		StandInPlayer(String name, String permission)
		{
			this.name = name;
			this.permission = permission;
		}

		public String getName()
		{
			return name;
		}

		public boolean hasPermission(String asked)
		{
			// True only for the one permission named on the join line, unlike Bukkit, which
			// resolves permissions from attachments and defaults.
			return asked.equals(permission);
		}

		public boolean isOnline()
		{
			return players.containsValue(self);
		}

		public Location getLocation()
		{
			return location.clone();
		}

		public World getWorld()
		{
			return location.getWorld();
		}

		public boolean teleport(Location to)
		{
			// Only X moves and the result is always true, unlike Bukkit, which moves to the whole
			// location and can refuse.
			location.setX(to.getX());
			System.out.println(name + " is at x=" + location.getBlockX());
			return true;
		}

		public void sendMessage(String message)
		{
			System.out.println(name + " < " + ChatColor.stripColor(message));
		}

		public PlayerInventory getInventory()
		{
			return inventory;
		}

		public ItemStack getItemInHand()
		{
			return hand;
		}

		public void setMetadata(String key, MetadataValue value)
		{
			// Replaces the whole list, unlike Bukkit, which keeps one value per owning plugin.
			metadata.put(key, Collections.singletonList(value));
		}

		public List<MetadataValue> getMetadata(String key)
		{
			// An unknown key gives null, unlike Bukkit's empty list.
			return metadata.get(key);
		}

		public boolean hasMetadata(String key)
		{
			return metadata.containsKey(key);
		}

		public boolean contains(Material material)
		{
			return hand != null && hand.getType() == material;
		}

		public int firstEmpty()
		{
			return hand == null ? 0 : -1;
		}

		public void setItem(int slot, ItemStack item)
		{
			// The slot is ignored.
			hand = item;
		}
	}
}
