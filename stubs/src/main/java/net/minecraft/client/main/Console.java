// Stand-in for a game's server console and client frame: runs the host's own console lines (README), not the game's code.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * One console line at a time. Errors in a line print "[error] ..." and the console goes on.
 */
final class Console {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    Console(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
        this.server = server;
        this.level = server.overworld();
        this.dispatcher = dispatcher;
    }

    /** Runs one line; false once the line is "stop". */
    boolean run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        System.out.println("> " + line);
        if (line.equals("stop")) {
            return false;
        }
        try {
            handle(line);
        } catch (IndexOutOfBoundsException exception) {
            System.out.println("[error] missing argument");
        } catch (IllegalArgumentException exception) {
            System.out.println("[error] " + exception.getMessage());
        }
        return true;
    }

    private void handle(String line) {
        int colon = line.indexOf(": /");
        if (line.startsWith("/")) {
            command(null, line.substring(1));
            return;
        }
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            command(player(line.substring(0, colon)), line.substring(colon + 3));
            return;
        }
        String[] args = line.split("\\s+");
        switch (args[0]) {
            case "setblock" -> level.setBlockAndUpdate(blockPos(args, 1), Blocks.parse(args[4]));
            case "fill" -> fill(blockPos(args, 1), blockPos(args, 4), Blocks.parse(args[7]), flag(args, 8, "hollow"));
            case "block" -> {
                BlockPos pos = blockPos(args, 1);
                System.out.println("[block] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + level.getBlockState(pos));
            }
            case "summon" -> summon(args);
            case "entities" -> {
                for (Entity entity : level.getAllEntities()) {
                    String health = entity instanceof LivingEntity living ? String.format(Locale.ROOT, " health %.1f", living.getHealth()) : "";
                    String target = entity instanceof Mob mob && mob.getTarget() != null ? " target #" + mob.getTarget().getId() : "";
                    System.out.println(String.format(Locale.ROOT, "[entity] #%d %s %.2f %.2f %.2f",
                            entity.getId(), entity.getTypeName(), entity.getX(), entity.getY(), entity.getZ()) + health + target);
                }
            }
            case "join" -> join(args);
            case "leave" -> leave(player(args[1]));
            // An entity is named here by its numeric id or by a player's name, unlike vanilla /tp,
            // which takes selectors, player names or UUIDs but no numeric ids.
            case "tp" -> entity(args[1]).setPos(number(args[2]), number(args[3]), number(args[4]));
            case "attack" -> {
                ServerPlayer player = player(args[1]);
                living(args[2]).hurt(player.damageSources().playerAttack(player), amount(args[3]));
            }
            case "shoot" -> {
                ServerPlayer player = player(args[1]);
                LivingEntity target = living(args[2]);
                float amount = amount(args[3]);
                Snowball projectile = new Snowball(level, player);
                DamageSource source = flag(args, 4, "bullet")
                        ? player.damageSources().bullet(projectile, player)
                        : player.damageSources().thrown(projectile, player);
                target.hurt(source, amount);
            }
            case "damage" -> {
                LivingEntity target = living(args[1]);
                float amount = amount(args[2]);
                // Only the word fall is accepted here, unlike vanilla /damage, which takes any
                // damage type id.
                if (!args[3].equals("fall")) {
                    throw new IllegalArgumentException("unknown damage kind: " + args[3]);
                }
                target.hurt(level.damageSources().fall(), amount);
            }
            case "heal" -> {
                LivingEntity target = living(args[1]);
                target.setHealth(target.getHealth() + amount(args[2]));
            }
            case "use" -> use(player(args[1]), entity(args[2]));
            case "tick" -> {
                int count = Integer.parseInt(args[1]);
                for (int i = 0; i < count; i++) {
                    server.tickServer();
                }
            }
            case "render" -> render();
            default -> throw new IllegalArgumentException("unknown console line: " + args[0]);
        }
    }

    /** A null player runs the command as the console. */
    private void command(ServerPlayer player, String input) {
        try {
            // Every source, player or console, gets permission level 4 in this stub; on a real
            // server a player's command source gets the level of their operator status.
            dispatcher.execute(input, new CommandSourceStack(player, 4, server));
        } catch (CommandSyntaxException exception) {
            String tag = player == null ? "[failure] " : "[failure " + player.getGameProfile().getName() + "] ";
            System.out.println(tag + exception.getMessage());
        }
    }

    private void fill(BlockPos from, BlockPos to, BlockState state, boolean hollow) {
        BlockState air = Blocks.parse("air");
        int minX = Math.min(from.getX(), to.getX());
        int minY = Math.min(from.getY(), to.getY());
        int minZ = Math.min(from.getZ(), to.getZ());
        int maxX = Math.max(from.getX(), to.getX());
        int maxY = Math.max(from.getY(), to.getY());
        int maxZ = Math.max(from.getZ(), to.getZ());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    boolean inside = x > minX && x < maxX && y > minY && y < maxY && z > minZ && z < maxZ;
                    level.setBlockAndUpdate(new BlockPos(x, y, z), hollow && inside ? air : state);
                }
            }
        }
    }

    private void summon(String[] args) {
        double x = number(args[2]);
        double y = number(args[3]);
        double z = number(args[4]);
        // Only villagers and iron golems can be summoned here, unlike vanilla /summon, which takes
        // any summonable entity type; the words after the position are a profession or baby rather
        // than NBT data.
        LivingEntity entity = switch (args[1]) {
            case "villager" -> new Villager(level);
            case "iron_golem" -> new IronGolem(level);
            default -> throw new IllegalArgumentException("cannot summon " + args[1]);
        };
        for (int i = 5; i < args.length; i++) {
            if (!(entity instanceof Villager villager)) {
                throw new IllegalArgumentException("only a villager takes " + args[i]);
            }
            if (args[i].equals("baby")) {
                villager.setBaby(true);
            } else {
                VillagerProfession profession = VillagerProfession.byName(args[i]);
                if (profession == null) {
                    throw new IllegalArgumentException("unknown profession: " + args[i]);
                }
                villager.setVillagerData(villager.getVillagerData().setProfession(profession));
            }
        }
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        System.out.println("[summon] " + entity.getTypeName() + " #" + entity.getId());
    }

    private void join(String[] args) {
        String name = args[1];
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is already in the game");
        }
        double x = number(args[2]);
        double y = number(args[3]);
        double z = number(args[4]);
        boolean creative = flag(args, 5, "creative");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPos(x, y, z);
        player.setCreative(creative);
        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);
    }

    private void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removeEntity(player);
        server.getPlayerList().removePlayer(player);
    }

    /** A right-click: the mod prints its own message when it cancels either event. */
    private void use(ServerPlayer player, Entity target) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target)).isCanceled()) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target)).isCanceled()) {
            return;
        }
        target.interact(player, hand);
    }

    /** One client frame: the render events for each living entity, with the pose offset they leave. */
    private void render() {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive()) {
                PoseStack poseStack = new PoseStack();
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(living, 0.0F, poseStack));
                Vec3 offset = poseStack.translation();
                System.out.println(String.format(Locale.ROOT, "[render] #%d %s offset %.4f %.4f %.4f",
                        living.getId(), living.getTypeName(), offset.x, offset.y, offset.z));
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, 0.0F, poseStack));
            }
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** A player by name or any entity by id. */
    private Entity entity(String nameOrId) {
        Entity entity = nameOrId.matches("\\d+") ? level.getEntity(Integer.parseInt(nameOrId)) : player(nameOrId);
        if (entity == null) {
            throw new IllegalArgumentException("no entity #" + nameOrId);
        }
        return entity;
    }

    private LivingEntity living(String nameOrId) {
        if (entity(nameOrId) instanceof LivingEntity living) {
            return living;
        }
        throw new IllegalArgumentException("#" + nameOrId + " is not a living entity");
    }

    private static BlockPos blockPos(String[] args, int first) {
        return new BlockPos(Integer.parseInt(args[first]), Integer.parseInt(args[first + 1]), Integer.parseInt(args[first + 2]));
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static float amount(String text) {
        return Float.parseFloat(text);
    }

    /** True when the optional word is there, false when absent; any other word is an error. */
    private static boolean flag(String[] args, int index, String word) {
        if (index >= args.length) {
            return false;
        }
        if (!args[index].equals(word)) {
            throw new IllegalArgumentException("expected " + word + ", got " + args[index]);
        }
        return true;
    }
}
