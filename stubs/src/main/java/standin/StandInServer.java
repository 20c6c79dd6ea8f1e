// Stand-in server that hosts a plug-in for tests: console lines, players and their files; no world, physics or network.
package standin;

import fr.xephi.authme.api.v3.AuthMeApi;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.io.*;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public final class StandInServer implements Server {
    private static volatile StandInServer current;
    public final Map<String, BasicCommand> commands = new ConcurrentHashMap<>();
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private final Path folder;
    private final int dataVersion;
    private final PluginManager plugins = new PluginManager();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> daemon(r, "async"));
    private final AsyncScheduler async = new AsyncScheduler(pool);
    private volatile Thread mainThread;
    private final ExecutorService main = Executors.newSingleThreadExecutor(r -> mainThread = daemon(r, "main"));
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Logger log = logger("Server");
    private final CommandSender console = new CommandSender() {
        public void sendMessage(Component message) { say(plain(message)); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private boolean stopped;

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {}

    private StandInServer(Path folder, int dataVersion) { this.folder = folder; this.dataVersion = dataVersion; }

    public static StandInServer start(Path folder, Path plugin, int dataVersion, List<String> otherPlugins) throws IOException {
        StandInServer s = current = new StandInServer(folder, dataVersion);
        Bukkit.setServer(s);
        URLClassLoader loader = new URLClassLoader(new URL[] {plugin.toUri().toURL()}, StandInServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) { yml = new org.yaml.snakeyaml.Yaml().load(in); }
        PluginMeta meta = new PluginMeta("" + yml.get("name"), "" + yml.get("version"));
        s.onMain(() -> {
            otherPlugins.forEach(name -> s.enable(new JavaPlugin() {}, new PluginMeta(name, "1.0"), null));
            try {
                s.enable(Class.forName("" + yml.get("main"), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance(), meta, loader);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                s.log.log(Level.SEVERE, "Could not load " + meta.getName(), e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
            }
            s.log.info("Done");
        });
        return s;
    }

    public void run(String line) {
        String t = line.trim();
        try {
            if (t.equals("stop")) stop();
            else if (t.startsWith("wait ")) Thread.sleep((long) (Double.parseDouble(t.substring(5)) * 1000));
            else if (!t.isEmpty()) onMain(() -> {
                try { exec(line); } catch (RuntimeException e) { say("error: " + e); }
            });
        } catch (Exception e) { say("error: " + e); }
    }

    public List<String> output() { return List.copyOf(out); }

    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        onMain(() -> {
            for (int i = enabled.size() - 1; i >= 0; i--) disable(enabled.get(i));
            online.forEach(this::remove);
        });
        log.info("Stopped");
        main.shutdownNow();
        pool.shutdownNow();
        Bukkit.setServer(null);
        current = null;
    }

    public static void main(String[] args) throws IOException {
        int dataVersion = 4189;
        List<String> others = new ArrayList<>();
        for (int i = 2; i < args.length; i++) if (args[i].startsWith("--data-version=")) dataVersion = Integer.parseInt(args[i].substring(15)); else others.add(args[i]);
        StandInServer s = start(Path.of(args[0]), Path.of(args[1]), dataVersion, others);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) s.run(line);
        s.stop();
        System.exit(0);
    }

    public static void print(String prefix, String text) {
        StandInServer s = current;
        for (String line : text.split("\n")) {
            System.out.println(prefix + line);
            if (s != null) s.out.add(prefix + line);
        }
    }

    public static String plain(Component c) { return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(c); }

    public static Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            public void publish(LogRecord r) {
                print("[" + name + "] " + r.getLevel() + ": ", new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            public void flush() {}
            public void close() {}
        });
        return l;
    }

    public void post(Runnable task) {
        try { main.execute(task); } catch (RejectedExecutionException ignored) { }
    }

    public void leave(Player p) {
        if (Thread.currentThread() != mainThread) post(() -> leave(p));
        else if (p.isOnline()) {
            p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
            plugins.callEvent(new PlayerQuitEvent(p));
            remove(p);
            say(p.getName() + " left");
        }
    }

    public PluginManager getPluginManager() { return plugins; }
    public AsyncScheduler getAsyncScheduler() { return async; }
    /**
     * Reports only the data version given at start, not the running game's own version as in
     * Paper.
     */
    public UnsafeValues getUnsafe() { return () -> dataVersion; }
    public Player getPlayer(UUID id) { return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /**
     * Returns a snapshot copy, where Bukkit returns a live read-only view.
     */
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    public OfflinePlayer getOfflinePlayer(UUID id) { return new Offline(id, seen.get(id)); }
    /**
     * Finds only names that joined during this run, where Paper also consults its user cache.
     */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return seen.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(name)).findFirst().map(e -> new Offline(e.getKey(), e.getValue())).orElse(null);
    }

    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }
    private static void say(String line) { print("", line); }

    private void onMain(Runnable task) {
        if (Thread.currentThread() == mainThread) task.run();
        else try { main.submit(task).get(); } catch (InterruptedException | ExecutionException e) { log.log(Level.SEVERE, "Main thread task failed", e); }
    }

    private void enable(JavaPlugin p, PluginMeta meta, URLClassLoader jar) {
        p.init(this, meta, folder.resolve("plugins/" + meta.getName()).toFile(), jar);
        plugins.addPlugin(p);
        enabled.add(p);
        p.getLogger().info("Enabling " + meta.getName() + " v" + meta.getVersion());
        try { p.setEnabled(true); } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + meta.getName(), t);
            disable(p);
        }
    }

    private void disable(JavaPlugin p) {
        if (p.isEnabled()) {
            p.getLogger().info("Disabling " + p.getName());
            try { p.setEnabled(false); } catch (Throwable t) { p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t); }
        }
        plugins.unregister(p);
    }

    private boolean dispatch(CommandSender sender, String text) {
        String[] w = text.trim().split("\\s+");
        String label = w[0].toLowerCase(Locale.ROOT);
        // Everything before a colon is dropped, so any namespace prefix reaches the command, where
        // Paper resolves only registered labels.
        BasicCommand c = commands.get(label.substring(label.indexOf(':') + 1));
        if (c != null) c.execute(() -> sender, Arrays.copyOfRange(w, 1, w.length));
        return c != null;
    }

    private void exec(String line) {
        String[] a = line.trim().split("\\s+");
        String c = a[0].toLowerCase(Locale.ROOT);
        Player p = a.length > 1 ? getPlayerExact(a[1]) : null;
        if (commands.containsKey(c)) dispatch(console, line);
        else if (c.equals("join")) join(a);
        else if (c.equals("tab")) tab(line.stripLeading().split(" ", -1));
        else if (!c.matches("quit|op|as|give|xp|food|damage|kill|respawn|world|move|open|close|click|drag|drop|break|form|login|inv")
                || c.equals("login") && !plugins.isPluginEnabled("AuthMe")) say("unknown command");
        else if (p == null) say("no such player");
        else if ((c = act(c, a, p, line)) != null) say(c);
    }

    private String act(String c, String[] a, Player p, String line) {
        String n = p.getName();
        InventoryView v = p.getOpenInventory();
        Inventory top = v.getTopInventory(), inv = p.getInventory();
        switch (c) {
            case "quit": leave(p); return null;
            case "op": ops.add(p.getUniqueId()); p.setOp(true); return n + " is op";
            case "as":
                String m = line.trim().split("\\s+", 3)[2];
                PlayerCommandPreprocessEvent pre = new PlayerCommandPreprocessEvent(p, m.startsWith("/") ? m : "/" + m);
                plugins.callEvent(pre);
                return pre.isCancelled() ? "command cancelled" : dispatch(p, pre.getMessage().substring(1)) ? null : "unknown command";
            case "give":
                boolean ender = a[a.length - 1].equalsIgnoreCase("ender");
                Inventory to = ender ? p.getEnderChest() : inv;
                int slot = 0, end = ender ? to.getSize() : 36, amount = a.length > (ender ? 4 : 3) ? Integer.parseInt(a[3]) : 1;
                Material type = Material.valueOf(a[2].toUpperCase(Locale.ROOT));
                while (slot < end && to.getItem(slot) != null) slot++;
                if (slot == end) return (ender ? "ender chest" : "inventory") + " full";
                to.setItem(slot, new ItemStack(type, amount));
                return "gave " + n + " " + amount + " " + type + (ender ? " in the ender chest" : "");
            case "xp":
                int l = Integer.parseInt(a[2]);
                p.setLevel(l);
                p.setExp(0);
                p.setTotalExperience(l <= 16 ? l * l + 6 * l : (int) (l <= 31 ? 2.5 * l * l - 40.5 * l + 360 : 4.5 * l * l - 162.5 * l + 2220));
                return n + " level " + l;
            case "food":
                p.setFoodLevel(Integer.parseInt(a[2]));
                p.setSaturation(a.length > 3 ? Float.parseFloat(a[3]) : Math.min(p.getSaturation(), p.getFoodLevel()));
                return n + " food " + p.getFoodLevel() + " saturation " + p.getSaturation();
            case "damage":
                if (p.isDead()) return n + " is dead";
                EntityDamageEvent hit = new EntityDamageEvent(p, Double.parseDouble(a[2]));
                plugins.callEvent(hit);
                if (hit.isCancelled()) return "damage cancelled";
                p.setHealth(p.getHealth() - hit.getDamage());
                return p.isDead() ? die(p) : n + " health " + p.getHealth();
            case "kill":
                if (p.isDead()) return n + " is dead";
                p.setHealth(0);
                return die(p);
            case "respawn":
                if (!p.isDead()) return n + " is not dead";
                p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
                p.setFoodLevel(20);
                p.setSaturation(5);
                p.setExhaustion(0);
                p.setLevel(0);
                p.setExp(0);
                p.setTotalExperience(0);
                plugins.callEvent(new PlayerRespawnEvent(p));
                return n + " respawned";
            case "world":
                Location at = p.getLocation();
                p.teleport(new Location(new World(a[2]), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
                // Fired on every world command, even one naming the current world, where Paper
                // fires it only on an actual world change.
                plugins.callEvent(new PlayerChangedWorldEvent(p));
                return n + " is in " + a[2];
            case "move":
                Location f = p.getLocation();
                PlayerMoveEvent move = new PlayerMoveEvent(p, f, new Location(f.getWorld(), f.getX() + 1, f.getY(), f.getZ(), f.getYaw() + 10, f.getPitch()));
                plugins.callEvent(move);
                if (move.isCancelled()) return "move cancelled";
                p.teleport(move.getTo());
                return move.hasChangedPosition() ? "moved" : "position kept" + (move.getTo().getYaw() != f.getYaw() ? ", view turned" : "");
            case "open": return p.openInventory(Bukkit.createInventory(null, 27, Component.text("Chest"))) == null ? "open cancelled" : "opened";
            case "close": p.closeInventory(InventoryCloseEvent.Reason.PLAYER); return "closed";
            case "click":
                int s = Integer.parseInt(a[2]);
                return fire(new InventoryClickEvent(v, s, s < 0 ? null : s < top.getSize() ? top : inv), "click", "clicked");
            case "drag": return fire(new InventoryDragEvent(v), "drag", "dragged");
            case "drop": return fire(new PlayerDropItemEvent(p), "drop", "dropped");
            case "break": return fire(new org.bukkit.event.block.BlockBreakEvent(p), "break", "broke");
            case "form":
                org.geysermc.cumulus.form.SimpleForm form = FloodgateApi.getInstance().forms.remove(p.getUniqueId());
                int b = Integer.parseInt(a[2]);
                if (form == null) return "no open form";
                if (b >= 0 && b < form.buttons().size() && form.handler() != null) form.handler().accept(new org.geysermc.cumulus.response.SimpleFormResponse(b));
                return n + " clicked button " + b;
            case "login":
                if (AuthMeApi.getInstance().loggedIn.add(p.getUniqueId())) plugins.callEvent(new fr.xephi.authme.events.LoginEvent(p));
                return n + " logged in";
            default:
                dump("slot ", inv);
                dump("ender ", p.getEnderChest());
                if (top.getType() != InventoryType.CRAFTING) {
                    say("view title: " + plain(v.title()));
                    dump("view ", top);
                }
                return "health " + p.getHealth() + "/" + p.getAttribute(Attribute.MAX_HEALTH).getValue() + " food " + p.getFoodLevel() + " level " + p.getLevel();
        }
    }

    private String fire(org.bukkit.event.Event e, String verb, String done) {
        plugins.callEvent(e);
        return e.isCancelled() ? verb + " cancelled" : done;
    }

    private void dump(String prefix, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null) say(prefix + i + ": " + s.getType() + " x" + s.getAmount() + (s.hasItemMeta() ? " " + plain(s.getItemMeta().customName()) : ""));
        }
    }

    private void tab(String[] w) {
        int i = commands.containsKey(w[1].toLowerCase(Locale.ROOT)) ? 1 : 2;
        CommandSender sender = i == 1 ? console : getPlayerExact(w[1]);
        BasicCommand c = commands.get(w[i].toLowerCase(Locale.ROOT));
        say(sender == null ? "no such player" : c == null ? "unknown command"
                : "suggestions: " + String.join(", ", c.suggest(() -> sender, Arrays.copyOfRange(w, i + 1, w.length))));
    }

    /**
     * Fires only PlayerJoinEvent, where Paper fires pre-login and login events before it.
     */
    private void join(String[] a) {
        if (getPlayerExact(a[1]) != null) { say(a[1] + " is already online"); return; }
        Locale locale = Locale.US;
        String bedrock = null;
        for (int i = 2; i < a.length; i++) if (a[i].startsWith("bedrock")) bedrock = a[i]; else locale = Locale.forLanguageTag(a[i].replace('_', '-'));
        Player p = new Player(this, a[1], locale);
        UUID id = p.getUniqueId();
        p.setOp(ops.contains(id));
        load(p);
        seen.put(id, p.getName());
        if (bedrock != null && plugins.isPluginEnabled("floodgate")) {
            boolean linked = bedrock.startsWith("bedrock:");
            FloodgateApi.getInstance().players.put(id, new org.geysermc.floodgate.api.player.FloodgatePlayer(linked ? bedrock.substring(8) : "" + (id.getLeastSignificantBits() >>> 12), linked));
        }
        online.add(p);
        say(p.getName() + " joined");
        plugins.callEvent(new PlayerJoinEvent(p));
    }

    /**
     * Clears the inventory whatever handlers set on the death event, where Paper honours
     * keepInventory.
     */
    private String die(Player p) {
        plugins.callEvent(new PlayerDeathEvent(p, 0, 0, false));
        p.getInventory().setContents(new ItemStack[0]);
        return p.getName() + " died";
    }

    private void remove(Player p) {
        UUID id = p.getUniqueId();
        save(p);
        online.remove(p);
        AuthMeApi.getInstance().loggedIn.remove(id);
        FloodgateApi.getInstance().players.remove(id);
        FloodgateApi.getInstance().forms.remove(id);
    }

    private File dataFile(Player p) { return folder.resolve("playerdata/" + p.getUniqueId() + ".dat").toFile(); }

    /**
     * Writes its own binary layout, not the NBT player data Paper writes.
     */
    private void save(Player p) {
        File f = dataFile(p);
        f.getParentFile().mkdirs();
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            for (Inventory inv : List.of(p.getInventory(), p.getEnderChest())) {
                byte[] items = ItemStack.serializeItemsAsBytes(inv.getContents());
                o.writeInt(items.length);
                o.write(items);
            }
            o.writeDouble(p.getHealth());
            o.writeDouble(p.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
            o.writeInt(p.getFoodLevel());
            o.writeFloat(p.getSaturation());
            o.writeFloat(p.getExhaustion());
            o.writeInt(p.getLevel());
            o.writeFloat(p.getExp());
            o.writeInt(p.getTotalExperience());
        } catch (IOException e) {
            log.log(Level.SEVERE, "Cannot save the data of " + p.getName(), e);
        }
    }

    private void load(Player p) {
        File f = dataFile(p);
        if (f.exists()) try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            for (Inventory inv : List.of(p.getInventory(), p.getEnderChest())) inv.setContents(ItemStack.deserializeItemsFromBytes(in.readNBytes(in.readInt())));
            double health = in.readDouble();
            p.getAttribute(Attribute.MAX_HEALTH).setBaseValue(in.readDouble());
            p.setHealth(health);
            p.setFoodLevel(in.readInt());
            p.setSaturation(in.readFloat());
            p.setExhaustion(in.readFloat());
            p.setLevel(in.readInt());
            p.setExp(in.readFloat());
            p.setTotalExperience(in.readInt());
        } catch (IOException | RuntimeException e) {
            log.log(Level.SEVERE, "Cannot load the data of " + p.getName(), e);
        }
    }
}
