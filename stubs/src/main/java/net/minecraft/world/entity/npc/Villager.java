// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.npc;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A villager: profession, trades, head shake (unhappy counter) and a small brain. The brain now and
 * then picks a random spot to stroll to (WALK_TARGET and LOOK_TARGET), steers navigation there and
 * forgets the target on arrival; when someone else erases the walk target while navigation still
 * heads for it, the brain stops navigation once.
 */
public class Villager extends AbstractVillager {
    private static final float STROLL_SPEED = 0.5F;
    private static final int STROLL_CHANCE = 100;

    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private int unhappyCounter;
    private BlockPos brainWalkTarget;

    public Villager(Level level) {
        super(level, 0.6F, 1.95F, 20.0F, 0.5);
        ((GroundPathNavigation) getNavigation()).setCanOpenDoors(true);
    }

    @Override
    public void tick() {
        super.tick();
        if (unhappyCounter > 0) {
            unhappyCounter--;
        }
        Player trader = getTradingPlayer();
        if (trader != null && !trader.isAlive()) {
            setTradingPlayer(null);
        }
    }

    @Override
    protected void customServerAiStep() {
        // Strolls are steered by hand here, whereas the game's villager brain runs scheduled
        // behaviour packages for work, rest, meeting and idling.
        Optional<WalkTarget> walkTarget = brain.getMemory(MemoryModuleType.WALK_TARGET);
        if (walkTarget.isEmpty()) {
            if (brainWalkTarget != null && brainWalkTarget.equals(getNavigation().getTargetPos())) {
                getNavigation().stop();
            }
            brainWalkTarget = null;
            if (!isSleeping() && getRandom().nextInt(STROLL_CHANCE) == 0) {
                Vec3 spot = LandRandomPos.getPos(this, 10, 7);
                if (spot != null) {
                    BlockPos pos = BlockPos.containing(spot);
                    brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, STROLL_SPEED, 1));
                    brain.setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos.above()));
                }
            }
            return;
        }
        brain.getMemory(MemoryModuleType.LOOK_TARGET).map(PositionTracker::currentPosition)
                .ifPresent(getLookControl()::setLookAt);
        WalkTarget target = walkTarget.get();
        BlockPos goal = target.getTarget().currentBlockPosition();
        BlockPos here = blockPosition();
        int distance = Math.abs(here.getX() - goal.getX()) + Math.abs(here.getY() - goal.getY())
                + Math.abs(here.getZ() - goal.getZ());
        boolean settled = getNavigation().isDone() && goal.equals(brainWalkTarget);
        if (distance <= target.getCloseEnoughDist() || settled) {
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
            brainWalkTarget = null;
            return;
        }
        if (getNavigation().isDone() || !goal.equals(brainWalkTarget)) {
            brainWalkTarget = goal;
            if (!getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, target.getSpeedModifier())) {
                brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                brainWalkTarget = null;
            }
        }
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    public void setUnhappyCounter(int unhappyCounter) {
        this.unhappyCounter = unhappyCounter;
    }

    /** Nitwits and villagers without a profession have nothing to sell. */
    @Override
    protected void updateTrades(MerchantOffers offers) {
        VillagerProfession profession = villagerData.getProfession();
        if (profession != VillagerProfession.NONE && profession != VillagerProfession.NITWIT) {
            // Every working profession gets these same two fixed offers at any level, unlike the
            // game, which draws random offers from per-profession, per-level trade tables.
            offers.add(new MerchantOffer(new ItemStack(Items.WHEAT, 20), new ItemStack(Items.EMERALD), 16));
            offers.add(new MerchantOffer(new ItemStack(Items.EMERALD), new ItemStack(Items.EGG, 4), 12));
        }
    }

    /** Opens a trade with the player, or shakes its head when it is a baby or has nothing to sell. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive() || isSleeping() || getTradingPlayer() != null) {
            return InteractionResult.PASS;
        }
        if (isBaby() || getOffers().isEmpty()) {
            setUnhappyCounter(40);
            playSound(SoundEvents.VILLAGER_NO, 1.0F, 1.0F);
            return InteractionResult.SUCCESS;
        }
        setTradingPlayer(player);
        // Prints a line instead of opening the game's trading screen.
        System.out.println("[trade open " + player.getGameProfile().getName() + "] villager #" + getId());
        return InteractionResult.SUCCESS;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // This stub never plays the trading sound, unlike the game, which plays it while a player
        // trades.
        return isSleeping() ? null : SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }
}
