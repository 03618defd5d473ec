/*
 * Holds one sprite sheet, a set of animations loaded from the packed animation data and a
 * fixed-point position. draw converts that position to pixels and renders the current animation's
 * frame, and advance steps the current animation by one fixed-point unit.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationInstance
{
	SpriteSheet sheet;
	Tween position;
	Animation frames[];
	Animation current;

	AnimationInstance() { }

	AnimationInstance(SpriteSheet sprite, int idx)
	{
		sheet = sprite;
		// openData must come before readAll and closeData after it, because readAll takes no
		// source and reads the entry just opened.
		Codec.openData("/anm.bin", idx);
		frames = Animation.readAll();
		Codec.closeData();
		current = frames[0];
		position = new Tween(0, 0);
	}

	/**
	 * The copy gets a fresh position and fresh Animation objects, with direction reset to 1. The
	 * frame index, duration and command arrays stay shared by reference.
	 */
	final AnimationInstance copy()
	{
		AnimationInstance animationInstance = new AnimationInstance();
		animationInstance.sheet = sheet;
		animationInstance.position = new Tween(0, 0);
		animationInstance.frames = new Animation[frames.length];
		for (int ii = 0; ii < frames.length; ii++) {
			Animation animation = animationInstance.frames[ii] = new Animation();
			animation.frameIndexes = frames[ii].frameIndexes;
			animation.frameDurations = frames[ii].frameDurations;
			animation.frameCommands = frames[ii].frameCommands;
			animation.direction = 1;
			animation.startFrame = frames[ii].startFrame;
			animation.loopMode = frames[ii].loopMode;
			animation.fixedDuration = frames[ii].fixedDuration;
		}

		animationInstance.current = animationInstance.frames[0];
		return animationInstance;
	}

	final void draw(Graphics graphics, int anchor, int transform)
	{
		sheet.drawTransformed(graphics, Codec.toPixel(position.x), Codec.toPixel(position.y),
				current.currentFrame(), anchor, transform);
	}

	final void advance(int i)
	{
		current.advance(i, Codec.toFixed(1));
	}
}
