// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: plain behaviour for the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

/** A stack of poses; the stand-in renderer only moves things, so a pose is a translation. */
public class PoseStack {
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[3]);
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(double x, double y, double z) {
        double[] pose = poses.peek();
        pose[0] += x;
        pose[1] += y;
        pose[2] += z;
    }

    /** The current pose's translation. */
    public Vec3 translation() {
        double[] pose = poses.peek();
        return new Vec3(pose[0], pose[1], pose[2]);
    }
}
