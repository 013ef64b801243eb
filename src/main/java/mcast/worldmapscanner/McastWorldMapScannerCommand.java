/*
 * Routes the scanner command's subcommands to one shared WorldMapJob and offers tab completions
 * for them. onCommand lowercases the first argument and dispatches it. Subcommands that take
 * arguments check the argument count and parse integers here, so the job only gets parsed values,
 * and speed is also held to 1–64. Every path returns true, so Bukkit never shows the plugin.yml
 * usage text; problems are reported to the sender as red messages instead.
 */
package mcast.worldmapscanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class McastWorldMapScannerCommand implements CommandExecutor, TabCompleter {
    private final WorldMapJob job;

    public McastWorldMapScannerCommand(WorldMapJob job) {
        this.job = job;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the job alone decides whether to start, resume or report.
        if (args.length == 0) {
            job.startResumeOrReport(sender);
            return true;
        }
        // Locale.ROOT keeps case folding the same whatever the server's default locale is, so
        // "START" always matches "start".
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "start" -> job.start(sender);
            case "status" -> job.sendStatus(sender);
            case "pause" -> job.pause(sender);
            case "resume" -> job.resume(sender);
            case "stop" -> job.stop(sender);
            case "speed" -> speed(sender, args);
            case "center" -> center(sender, args);
            case "size" -> size(sender, args);
            case "area" -> area(sender, args);
            case "help" -> help(sender, label);
            // The label the sender actually typed is echoed, so the hint works for aliases too.
            default -> sender.sendMessage(ChatColor.RED + "Unknown command. Use /" + label + " help");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // These lists are only suggestions: speed suggests powers of two but accepts any value
        // from 1 to 64, and size accepts any integer.
        if (args.length == 1) {
            return matching(args[0], List.of(
                    "start", "status", "pause", "resume", "stop",
                    "speed", "center", "size", "area", "help"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("speed")) {
            return matching(args[1], List.of("4", "8", "16", "32", "64"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("size")) {
            return matching(args[1], List.of("1000", "4096", "8192", "16384", "24576"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("area")) {
            return matching(args[1], List.of("auto"));
        }
        // An empty list, unlike null, stops Bukkit from falling back to its default player-name
        // completion.
        return List.of();
    }

    private void speed(CommandSender sender, String[] args) {
        // oneInteger has already messaged the sender about a wrong count or a non-number, so null
        // only means stop here.
        Integer value = oneInteger(sender, args, "/worldmapscanner speed <1-64>");
        if (value == null) return;
        // Values such as "0" or "65" parse fine but are rejected here before they reach the job.
        if (value < 1 || value > 64) {
            sender.sendMessage(ChatColor.RED + "Speed must be between 1 and 64.");
            return;
        }
        job.setSpeed(sender, value);
    }

    private void center(CommandSender sender, String[] args) {
        // Exactly x and z are required; "center 10" or extra arguments only get the usage line.
        if (args.length != 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /worldmapscanner center <x> <z>");
            return;
        }
        Integer x = integer(args[1]);
        Integer z = integer(args[2]);
        if (x == null || z == null) {
            sender.sendMessage(ChatColor.RED + "Center coordinates must be whole numbers.");
            return;
        }
        job.setCenter(sender, x, z);
    }

    private void size(CommandSender sender, String[] args) {
        Integer value = oneInteger(sender, args, "/worldmapscanner size <blocks>");
        // No range check happens here; any parsed int, including zero or a negative value, goes to
        // setSize.
        if (value != null) job.setSize(sender, value);
    }

    private void area(CommandSender sender, String[] args) {
        if (args.length == 2 && args[1].equalsIgnoreCase("auto")) {
            job.setAutomaticArea(sender);
            return;
        }
        sender.sendMessage(ChatColor.RED + "Usage: /worldmapscanner area auto");
    }

    private void help(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.YELLOW + "Mcast-WorldMapScanner commands:");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " start" + ChatColor.DARK_GRAY + " - start a new scan");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " status" + ChatColor.DARK_GRAY + " - show progress and output");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " pause|resume|stop" + ChatColor.DARK_GRAY + " - control the current run");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " speed <1-64>" + ChatColor.DARK_GRAY + " - set concurrent chunk renders");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " center <x> <z>" + ChatColor.DARK_GRAY + " - set the square center");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " size <blocks>" + ChatColor.DARK_GRAY + " - set the square edge");
        sender.sendMessage(ChatColor.GRAY + "/" + label + " area auto" + ChatColor.DARK_GRAY + " - use all stored chunks");
    }

    /**
     * Returns null after messaging the sender. The usage text is fixed to /worldmapscanner rather
     * than the typed label.
     */
    private static Integer oneInteger(CommandSender sender, String[] args, String usage) {
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + "Usage: " + usage);
            return null;
        }
        Integer value = integer(args[1]);
        if (value == null) {
            sender.sendMessage(ChatColor.RED + "The value must be a whole number.");
        }
        return value;
    }

    /**
     * parseInt accepts a leading sign, so "-5" works, while "1.5", "" or values beyond int range
     * return null.
     */
    private static Integer integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Only the typed prefix is lowercased, which works because every option is lowercase; for
     * example "ST" yields "start" and "status".
     */
    private static List<String> matching(String prefix, List<String> options) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(lower)) result.add(option);
        }
        return result;
    }
}
