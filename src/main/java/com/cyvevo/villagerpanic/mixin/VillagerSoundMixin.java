/*
 * Mixin into Villager that suppresses the ambient sound while the panic manager reports the
 * villager as panicking.
 */
package com.cyvevo.villagerpanic.mixin;

import com.cyvevo.villagerpanic.PanicManager;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public class VillagerSoundMixin {

    @Inject(method = "getAmbientSound", at = @At("HEAD"), cancellable = true)
    private void villagerpanic$muteAmbientWhilePanicking(CallbackInfoReturnable<SoundEvent> cir) {
        Villager villager = (Villager) (Object) this;

        if (PanicManager.isPanicking(villager)) {
            // On this cancellable HEAD injection, setting a return value returns null at once and
            // skips the normal sound choice; otherwise the original method runs.
            cir.setReturnValue(null);
        }
    }
}
