/*
 * On the client, shocked villagers shake slightly because their render pose is offset just before
 * the entity is drawn and restored right after. The Pre handler runs at lowest priority and the
 * Post handler at highest, so the offset wraps the drawing done by other listeners. A per-thread
 * stack of flags pairs each Pre with its Post, so popPose runs only when the matching Pre called
 * pushPose. The configured tremble intensity scales the offset, and zero turns it off.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayDeque;

import net.minecraft.world.entity.npc.Villager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

@EventBusSubscriber(modid = "villagerpanic", value = Dist.CLIENT)
public final class ClientShockRenderEvents {
    /**
     * Holds one flag per Pre event, true when a pose was pushed. Renders that begin inside another
     * render pair up in last-in-first-out order, because a Post event cannot tell by itself
     * whether its Pre pushed.
     */
    private static final ThreadLocal<ArrayDeque<Boolean>> POSE_PUSH_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    private ClientShockRenderEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        boolean pushed = false;
        if (event.getEntity() instanceof Villager villager
                && ShockVisualAttachments.isActive(villager)) {
            double intensity = getTrembleIntensitySafely();
            // At intensity 0.0 nothing is pushed, so the pose stays exactly as it was.
            if (intensity > 0.0) {
                // Deliberately tiny whole-body vibration. It is render-only, so assets and AI are untouched.
                double time = villager.tickCount + event.getPartialTick();
                // Each entity id gives its own phase, so villagers standing side by side do not
                // shake in step; id 10 gives phase 7.31.
                double phase = villager.getId() * 0.731;
                // Two sines at different frequencies make an irregular shake. At intensity 1.0 the
                // largest offsets are 0.0173 blocks on X, 0.0027 on Y and 0.0154 on Z, and the
                // maximum intensity of 3.0 triples them.
                double jitterX = (Math.sin(time * 8.7 + phase) * 0.012)
                        + (Math.sin(time * 17.3 + phase * 1.91) * 0.0053);
                double jitterY = Math.sin(time * 14.2 + phase * 0.63) * 0.0027;
                double jitterZ = (Math.cos(time * 10.9 + phase * 1.27) * 0.0107)
                        + (Math.sin(time * 19.7 + phase * 2.13) * 0.0047);
                event.getPoseStack().pushPose();
                event.getPoseStack().translate(jitterX * intensity, jitterY * intensity, jitterZ * intensity);
                pushed = true;
            }
        }
        // The flag is pushed even when false, so every Post pops exactly one entry.
        POSE_PUSH_STACK.get().push(pushed);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        ArrayDeque<Boolean> stack = POSE_PUSH_STACK.get();
        if (stack.isEmpty()) {
            return;
        }
        boolean pushed = stack.pop();
        if (pushed) {
            event.getPoseStack().popPose();
        }
        // Removing the thread-local once the stack is empty drops the deque between renders.
        if (stack.isEmpty()) {
            POSE_PUSH_STACK.remove();
        }
    }

    /**
     * Reading the config value throws IllegalStateException before the config is loaded, and 1.0
     * matches the spec's default.
     */
    private static double getTrembleIntensitySafely() {
        try {
            return Config.TREMBLE_INTENSITY.get();
        } catch (IllegalStateException ignored) {
            // The config may not be loaded yet; fall back to the default intensity.
            return 1.0;
        }
    }
}
