// Stand-in for a Paper server (not Paper): loads the plug-in, runs its tasks and takes console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The thread that runs run or runUntil is the server's main thread: it runs queued tasks and
 * console lines in order. Async tasks run on a small pool of daemon threads.
 */
public final class StandInServer implements Server, BukkitScheduler {
    private final File folder;
    private final List<World> worlds = new ArrayList<>();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final AtomicInteger asyncTasks = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final CommandSender console = this::print;
    private JavaPlugin plugin;
    private boolean stopped;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /**
     * Arguments: the world name (default world) and its chunks per side (default 32). The server
     * folder is the current folder.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        server.createWorld(args.length > 0 ? args[0] : "world",
                args.length > 1 ? Integer.parseInt(args[1]) : 32, StandInWorld.TERRAIN);
        server.enable();
        server.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public StandInWorld createWorld(String name, int chunksPerSide, StandInWorld.Blocks blocks) throws IOException {
        StandInWorld world = new StandInWorld(name, new File(folder, name), chunksPerSide, blocks, mainQueue::add);
        worlds.add(world);
        return world;
    }

    /**
     * As a server does: plugin.yml on the classpath names the main class, which gets the data
     * folder plugins/NAME before onEnable.
     */
    public JavaPlugin enable() throws IOException, ReflectiveOperationException {
        YamlConfiguration pluginYml;
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (input == null) throw new IOException("No plugin.yml on the classpath");
            pluginYml = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        String mainClass = pluginYml.getString("main", "");
        plugin = (JavaPlugin) Class.forName(mainClass).getDeclaredConstructor().newInstance();
        plugin.init(pluginYml, new File(folder, "plugins/" + pluginYml.getString("name", mainClass)));
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
    }

    public CommandSender console() {
        return console;
    }

    public Player player(World world) {
        return new Player() {
            @Override
            public World getWorld() {
                return world;
            }

            @Override
            public void sendMessage(String message) {
                print(message);
            }
        };
    }

    /** Everything printed so far, colour codes stripped. */
    public List<String> messages() {
        return messages;
    }

    /** Runs a typed line, such as "worldmapscanner speed 8", as the given sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Suggestions for the last word of a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        return plugin.getCommand(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs main-thread work until nothing is queued or running anywhere. */
    public void runUntilIdle() throws InterruptedException {
        runUntil(this::idle);
    }

    /** Runs main-thread work until the condition holds; gives up after two minutes. */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        run(condition, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
    }

    /**
     * Only async work posts to the main queue while the main thread waits, so once it has settled
     * an empty queue stays empty.
     */
    private boolean idle() {
        return asyncTasks.get() == 0 && ForkJoinPool.commonPool().isQuiescent() && mainQueue.isEmpty();
    }

    @Override
    public World getWorld(String name) {
        // Compares names case-sensitively, while Paper's server ignores case when it looks up a
        // world.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public int broadcastMessage(String message) {
        print(message);
        // Always returns 1, while Bukkit returns the number of recipients.
        return 1;
    }

    @Override
    public void runTask(JavaPlugin owner, Runnable task) {
        mainQueue.add(task);
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin owner, Runnable task) {
        asyncTasks.incrementAndGet();
        asyncPool.execute(() -> {
            try {
                task.run();
            } finally {
                asyncTasks.decrementAndGet();
            }
        });
    }

    /**
     * Console lines join the main queue as they are read. "stop" disables the plug-in and ends;
     * so does the end of input, once all work has settled.
     */
    private void runConsole(BufferedReader input) throws InterruptedException {
        boolean[] inputEnded = {false};
        Thread reader = new Thread(() -> {
            try {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    String typed = line;
                    mainQueue.add(() -> consoleLine(typed));
                }
            } catch (IOException exception) {
                System.err.println("Console input failed: " + exception.getMessage());
            }
            mainQueue.add(() -> inputEnded[0] = true);
        }, "stand-in console");
        reader.setDaemon(true);
        reader.start();
        run(() -> stopped || (inputEnded[0] && idle()), Long.MAX_VALUE);
        disable();
    }

    private void consoleLine(String line) {
        if (line.isBlank()) return;
        if (line.strip().equals("stop")) {
            print("Stopping the server.");
            stopped = true;
            return;
        }
        dispatch(console, line);
    }

    private void run(BooleanSupplier condition, long deadline) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("The server did not settle in time");
            Runnable task = mainQueue.poll(10, TimeUnit.MILLISECONDS);
            if (task == null) continue;
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    private void print(String message) {
        String plain = message.replaceAll("\u00a7.", "");
        messages.add(plain);
        System.out.println(plain);
    }
}
