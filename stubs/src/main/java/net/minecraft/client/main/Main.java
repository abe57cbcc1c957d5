// Stand-in for Minecraft's net.minecraft.client.main.Main: a plain single-player host that loads the mod and runs console lines, not the game's code.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Client and server in one: every @EventBusSubscriber class registers, whatever its Dist.
 * Usage: java -cp ... net.minecraft.client.main.Main [--gameDir DIR] &lt; console-lines
 */
public final class Main {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private Main() {
    }

    /**
     * Reads only --gameDir and then runs console lines; the game's client Main takes many options
     * and starts a windowed client.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        gameDir = gameDir.toAbsolutePath();
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            for (String name : classNames(tomls.nextElement())) {
                classes.add(Class.forName(name, false, loader));
            }
        }

        IEventBus modBus = BusBuilder.builder().build();
        List<ModContainer> containers = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModContainer container = new ModContainer(mod.value());
                // Every mod shares one bus and needs exactly an (IEventBus, ModContainer)
                // constructor; FML gives each mod its own bus and also accepts constructors taking
                // Dist.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                containers.add(container);
            }
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                NeoForge.EVENT_BUS.register(type);
            }
        }
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                // Loads every config from the config folder at start, where FML loads SERVER
                // configs from each world's serverconfig folder when that world loads.
                config.load(FMLPaths.CONFIGDIR.get());
            }
        }

        MinecraftServer server = new MinecraftServer();
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        Console console = new Console(server, dispatcher);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = in.readLine();
        while (line != null && console.run(line.strip())) {
            line = in.readLine();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /** The classes in the jar or folder that holds the mods.toml found at this URL. */
    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> entries = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            URL jarUrl = ((JarURLConnection) toml.openConnection()).getJarFileURL();
            try (JarFile jar = new JarFile(Path.of(jarUrl.toURI()).toFile())) {
                jar.stream().map(JarEntry::getName).forEach(entries::add);
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString().replace('\\', '/')).forEach(entries::add);
            }
        }
        List<String> names = new ArrayList<>();
        for (String entry : entries) {
            if (entry.endsWith(".class") && !entry.contains("-")) {
                names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
            }
        }
        return names;
    }
}
