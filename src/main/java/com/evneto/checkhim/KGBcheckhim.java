/*
 * Lets players with the kgb.checkhim permission step through online players by right-clicking with
 * a wooden sword once tptoggle has turned the mode on. Each such player has three entries keyed by
 * their Player: a mode flag, a snapshot list of online players, and a cursor into that list. A
 * right-click walks the cursor forward to the next eligible target and teleports there. A metadata
 * flag then blocks further clicks for 20 ticks. When the cursor reaches the end, the next click
 * takes a fresh snapshot and restarts at zero.
 */
package com.evneto.checkhim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class KGBcheckhim extends JavaPlugin implements Listener 
{
	public ArrayList<String> redIme = new ArrayList<String>();
	private static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Snapshot taken at join or on restart; players joining later are absent until the next
	 * restart.
	 */
	public HashMap<Player, List<Player>> mod = new HashMap<Player, List<Player>>();
	/**
	 * Holds "1" for on and "0" for off; a missing entry counts as off because checks compare
	 * against "1".
	 */
	public HashMap<Player, String> tpornot = new HashMap<Player, String>();
	/**
	 * Index of the next list entry to try; it equals the list size once the cycle is finished.
	 */
	public HashMap<Player, Integer> count = new HashMap<Player, Integer>();

	@Override
	public void onDisable() 
	{
		log.info("KGBcheckhim v1.1 disabled!");
	}

	@Override
	public void onEnable() 
	{
		getServer().getPluginManager().registerEvents(this, this);
		log.info("KGBcheckhim v1.1 enabled!");
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e)
	{
		Player p = e.getPlayer();
		if(p.hasPermission("kgb.checkhim"))
		{
			tpornot.put(p,"0");
			count.put(p, 0);
			Collection<? extends Player> pl = Bukkit.getOnlinePlayers();
			List<Player> list = new ArrayList<Player>(pl);
			mod.put(p,list);
		}
	}
	
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent e)
	{
		Player p = e.getPlayer();
		if(!p.hasPermission("kgb.checkhim"))return;
		if(!"1".equalsIgnoreCase(tpornot.get(p)))return;
		// Reads the first value stored under the key, which is true only during the one-second
		// cooldown.
		if(p.hasMetadata("tped") && p.getMetadata("tped") != null && p.getMetadata("tped").get(0).asBoolean())return;
		Action act = e.getAction();
		if(act.equals(Action.RIGHT_CLICK_AIR)||act.equals(Action.RIGHT_CLICK_BLOCK))
		{
			ItemStack heldItem = p.getItemInHand();
			if(heldItem != null && heldItem.getType()==Material.WOOD_SWORD)
			{
				// Example: with a 3-entry list and the cursor at 3, this click rebuilds the list
				// and resets to 0.
				if(!mod.containsKey(p) || count.get(p) == mod.get(p).size())
				{
					Collection<? extends Player> pl = Bukkit.getOnlinePlayers();
					List<Player> list = new ArrayList<Player>(pl);
					mod.put(p, list);
					count.put(p, 0);
				}
				// The cursor advances before each check, so skipped entries are consumed. Example:
				// with the cursor at 0 and an entry list of [holder, B, C], index 0 is skipped and
				// B is reached with the cursor at 2, reported as "2 of 3".
				for(int i = count.get(p); i < mod.get(p).size(); i++)
				{
					count.put(p, i+1);
					Player target = mod.get(p).get(i);
					if(target.isOnline() && target != p && (!target.hasPermission("kgb.checkhim")))
					{
						p.teleport(target.getLocation());
						p.sendMessage(new StringBuilder("[§3World: §2").append(target.getWorld().getName()).append("§6] ").append("§6[§3tp ").append("§6(§2").append(i+1).append(" §3of §2").append(mod.get(p).size()).append("§6)§3: §2").append(target.getName()).append("§6]").toString());
						// Ignore further clicks until the flag is cleared one second (20 ticks) later
						p.setMetadata("tped", new FixedMetadataValue(this, true));
						final FixedMetadataValue tped = new FixedMetadataValue(this, false);
						getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() 
						{
							@Override
							public void run() 
							{
								p.setMetadata("tped",tped);
							}
						}, 20L);
						e.setCancelled(true);
						if(count.get(p)==mod.get(p).size())
						{
							p.sendMessage("§6[§3tp: End of list, click one more time for restart.§6]");
							e.setCancelled(true);
						}
						return;
					}
					else if(count.get(p)==mod.get(p).size())
					{
						p.sendMessage("§6[§3tp: End of list, click one more time for restart.§6]");
						e.setCancelled(true);
						return;
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) 
	{
		Player p = null;
		if(sender instanceof Player)
		{
			p = (Player)sender;
		}
		// Returns true for every command, so no usage text is shown even when the checks fail.
		if(cmd.getName().equalsIgnoreCase("tptoggle") && p != null && p.hasPermission("kgb.checkhim")) 
		{
			if("1".equalsIgnoreCase(tpornot.get(p)))
			{
				tpornot.put(p,"0");
				p.sendMessage("§6[§3tp: Off.§6]");
			}
			else
			{
				tpornot.put(p,"1");
				p.sendMessage("§6[§3tp: On.§6]");
				PlayerInventory playerInv = p.getInventory();
	            if(!playerInv.contains(Material.WOOD_SWORD))
	            {
	                int emptySlot = playerInv.firstEmpty();
	                // firstEmpty gives -1 on a full inventory, so no sword is added.
	                if(emptySlot >= 0)
	                {
	                    playerInv.setItem(emptySlot, new ItemStack(Material.WOOD_SWORD));
	                }
	            }
			}
		}
		return true;
	}
}
